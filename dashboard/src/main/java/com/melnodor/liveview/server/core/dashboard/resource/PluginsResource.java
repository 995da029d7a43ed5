/*
 * Lists the configuration of every plugin held by the PluginsLoader singleton at the "plugins"
 * path. Each call asks the loader again, so the result follows whatever the loader holds at that
 * moment.
 */
package com.melnodor.liveview.server.core.dashboard.resource;

import com.melnodor.liveview.server.core.dashboard.models.PluginConfiguration;
import com.melnodor.liveview.server.core.dashboard.plugins.Plugin;
import com.melnodor.liveview.server.core.dashboard.plugins.PluginsLoader;

import java.util.Collection;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

@Component
@Path("plugins")
public class PluginsResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllPlugins()
    {
        Collection<Plugin> plugins = PluginsLoader.getInstance().getPlugins();
        // The array is sized from the collection and filled in its iteration order, one slot per
        // plugin.
        PluginConfiguration[] pluginConfigurations = new PluginConfiguration[plugins.size()];
        
        int i = 0;
        for (Plugin plugin : plugins)
        {
            pluginConfigurations[i++] = plugin.getConfiguration();
        }
        
        // With no plugins, the reply is 200 with no body instead of an empty JSON array.
        if (pluginConfigurations.length == 0)
        {
            return Response.ok().build();
        }
        
        return Response.ok(pluginConfigurations).build();
    }
}
