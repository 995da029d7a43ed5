/*
 * Loads template files from the classpath and caches them by file name, and supplies a fresh map
 * of default placeholder values for each generation. A template that loads successfully is stored,
 * so later calls with that name reuse it.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl.generators.plugin;

import com.melnodor.liveview.server.core.dashboard.utils.FileUtils;
import com.melnodor.liveview.server.core.dashboard.version.LVWebVersionInfo;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages templates which can be used for various code generator operations.
 * Templates are cached.
 *
 */
public class TemplateFactory {

    private static ConcurrentHashMap<String, Template> cachedTemplates = new ConcurrentHashMap<>();

    public static final Template getTemplate(String fileName) throws IOException {
        // A failed load stores nothing in the map, so the next call with the same name tries to
        // load the file again.
        return cachedTemplates.computeIfAbsent(fileName, (String k) -> {
            try {
                // The file name is not absolute, so it resolves against this class's package:
                // "css_template.css" is looked up next to TemplateFactory.
                try (InputStream inputStream = TemplateFactory.class.getResourceAsStream(k)) {
                    if (inputStream == null) {
                        throw new IOException("could not load " + fileName);
                    }
                    return new Template(FileUtils.readAsCharacters(inputStream));
                }
            } catch (IOException e) {
                // The lambda cannot throw checked exceptions, so a missing or unreadable template
                // reaches callers as a RuntimeException wrapping the IOException.
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * A default set of variables which can be applied to any Template
     *
     * @return A map of default template variables
     */
    static Map<String, String> createTemplateVariables() {
        // Each call returns a new map, so callers can add their own keys without affecting other
        // templates.
        Map<String, String> variables = new HashMap<>();
        variables.put("generator", LVWebVersionInfo.INSTANCE.getComponentAsASCII());
        // Both keys get the same component string, so templates may use either placeholder.
        variables.put("liveview_web", LVWebVersionInfo.INSTANCE.getComponentAsASCII());
        // Formats the current time as month/day/year with 24-hour time, using the default time
        // zone.
        variables.put("generated_date", MessageFormat.format("{0,date,MM/dd/yyyy HH:mm}", new Date()));
        return variables;
    }

}
