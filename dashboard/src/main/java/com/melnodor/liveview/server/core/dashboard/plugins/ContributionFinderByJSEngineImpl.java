/*
 * Finds contributions by running a bundled contributionFinder.js script. The constructor evaluates
 * the script once. For each source URL, findContributions reads the whole text and passes it to
 * the script object's find function, and Jackson maps the JSON string that find returns to
 * ContributionCfg objects. If the script cannot be read or evaluated, the engine, script object
 * and mapper stay null, and every later lookup returns an empty array instead of failing.
 */
package com.melnodor.liveview.server.core.dashboard.plugins;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class ContributionFinderByJSEngineImpl implements ContributionFinder {

    private static final Logger LOGGER = LoggerFactory.getLogger(ContributionFinderByJSEngineImpl.class);

    private static final Charset CHARACTER_SET = Charset.forName("UTF-8");
    private static final String CONTRIBUTION_FINDER_SCRIPT = "contributionFinder.js";

    private Invocable engineAsInvocable;
    private Object contributionFinder;
    private ObjectMapper mapper;

    public ContributionFinderByJSEngineImpl(ScriptEngineFactory scriptEngineFactory) {
        // A null factory is rejected before the script resource is opened.
        if (scriptEngineFactory == null) throw new IllegalArgumentException();

        // The script is loaded as a resource next to this class, and the reader is closed when the
        // block ends, whether evaluation succeeds or not.
        try (Reader src = new InputStreamReader(getClass().getResourceAsStream(CONTRIBUTION_FINDER_SCRIPT), CHARACTER_SET)) {
            final ScriptEngine engine = scriptEngineFactory.getScriptEngine(LOGGER, Level.INFO, Level.ERROR);
            this.engineAsInvocable = scriptEngineFactory.getScriptEngineAsInvocable(engine);
            // eval returns the value of the script's last expression, which is kept as the target
            // object for invokeMethod.
            this.contributionFinder = engine.eval(src);
            this.mapper = new ObjectMapper();
        } catch (IOException e) {
            LOGGER.warn(String.format("could not find/read %s", CONTRIBUTION_FINDER_SCRIPT));
            LOGGER.debug(e.getMessage(), e);
            this.engineAsInvocable = null;
            this.contributionFinder = null;
            this.mapper = null;
        } catch (ScriptException e) {
            LOGGER.warn(String.format("could not load %s", CONTRIBUTION_FINDER_SCRIPT));
            LOGGER.debug(e.getMessage(), e);
            this.engineAsInvocable = null;
            this.contributionFinder = null;
            this.mapper = null;
        }
    }

    @Override
    public ContributionCfg[] findContributions(URL sourceURL) throws IOException {
        // A null source URL and a constructor that failed to load the script both give an empty
        // array, so callers never get null from here.
        if (this.engineAsInvocable == null || this.contributionFinder == null || this.mapper == null || sourceURL == null) return new ContributionCfg[0];

        LOGGER.trace("Finding contributions in {}", sourceURL);

        // Not from the cache of opened jars, which keeps a replaced jar's old contents.
        final URLConnection connection = sourceURL.openConnection();
        connection.setUseCaches(false);
        try (Reader src = new InputStreamReader(connection.getInputStream(), CHARACTER_SET)) {
            final StringBuilder source = new StringBuilder();
            char[] charBuf = new char[1024];
            // Reads in 1024-char chunks until -1, appending only the chars actually read, so the
            // script gets the whole source as one string.
            int charsRead = src.read(charBuf);
            while (charsRead != -1) {
                source.append(charBuf, 0, charsRead);
                charsRead = src.read(charBuf);
            }

            // find must return a JSON array string; for example "[]" maps to an empty
            // ContributionCfg array.
            final String contributionsAsJSON = (String) this.engineAsInvocable.invokeMethod(this.contributionFinder, "find", source.toString());
            LOGGER.trace("Found {} contributions in {}", contributionsAsJSON, sourceURL);
            return this.mapper.readValue(contributionsAsJSON, ContributionCfg[].class);
        } catch (NoSuchMethodException e) {
            LOGGER.warn(String.format("could not find 'find(...)' in %s", CONTRIBUTION_FINDER_SCRIPT));
            LOGGER.debug(e.getMessage(), e);
        } catch (ScriptException e) {
            LOGGER.warn(e.getMessage());
            LOGGER.debug(e.getMessage(), e);
        }
        return new ContributionCfg[0];
    }
}
