package com.melnodor.liveview.server.core.dashboard.jobs.impl.generators.plugin;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * A template represents a String with placeholders which can be replace by actual values
 *
 */
public class Template {

    /** The template code */
    private String template;

    /**
     * Creates a new template with tthe given template String
     *
     * @param template ontents of the template
     */
    public Template(String template) {
        this.template = template;
    }

    /**
     * Generate the actuall content by replacing the {{<code>name</code>}} placeholder with the given <code>value</code>
     *
     * @param name of the placeholder to replace
     * @param value to substitute
     * @return the created template with the replaced placeholder
     */
    public String generate(String name, String value) {
        Map<String, String> variables = new HashMap<>();
        variables.put(name, value);
        return generate(variables);
    }

    /**
     * Generate the actual content by replace all {{<code>key</code>}} placeholders in this template with <code>value</code>
     *
     * @param variables map with all substitutes
     * @return the created template with all replaced placeholders
     */
    public String generate(Map<String, String> variables) {
        String output = this.template;
        for (Map.Entry<String, String> entry : variables.entrySet()) {
            output = output.replaceAll(String.format("\\{\\{[ ]*%s[ ]*\\}\\}", entry.getKey()), Matcher.quoteReplacement(entry.getValue()));
        }

        return output;
    }

}
