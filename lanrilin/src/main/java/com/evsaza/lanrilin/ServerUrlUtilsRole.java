package com.evsaza.lanrilin;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;

import javax.validation.constraints.NotNull;

import org.lanrilin.component.annotation.ComponentRole;
import org.lanrilin.model.reference.WikiReference;

/**
 * <p>Utilities for general LanriLin configurations.</p>
 */
@ComponentRole
public interface ServerUrlUtilsRole
{
    /**
     * @return the configured URL of the wiki server, never {@code null}
     * @throws MalformedURLException if the configuration contains an URL which is malformed
     */
    @NotNull
    URL getServerURL() throws MalformedURLException;

    /**
     * Return the configured url of the wiki server for the specified identifier.
     *
     * @param wikiReference a reference identifying a wiki server (the main wiki or a subwiki)
     * @return an empty Optional if there is no specified URL for the specified wiki identifier, or an Optional with
     *     the associated configured URL of the wiki server for the specified identifier otherwise
     * @throws MalformedURLException if the configuration contains an URL which is malformed
     */
    @NotNull
    Optional<URL> getServerURL(@NotNull WikiReference wikiReference) throws MalformedURLException;
}
