/*
 * Serves a fixed JSON map of UI settings at the "config" path. The map is filled once in the
 * constructor from static LVWebProperties values and is only read afterwards. Each key is the last
 * dot-separated segment of a property name. The two proxy flags are added only when they parse as
 * booleans. The geo analytics entries are added only as a pair.
 */
package com.melnodor.liveview.server.core.dashboard.resource;

import com.melnodor.liveview.server.core.dashboard.LVWebProperties;

import java.util.HashMap;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Path("config")
public class ConfigurationResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationResource.class);

    /**
     * Built once in the constructor; each GET returns this same map. A property that was absent or
     * rejected has no key at all, rather than a null value.
     */
    private HashMap<String, Object> configuration = new HashMap<>();

    public ConfigurationResource()
    {
        Boolean boolValue = this.parseAsBoolean(LVWebProperties.UI_AUTO_DETECT_PROXY_PROP_NAME,
                LVWebProperties.UI_AUTO_DETECT_PROXY);
        if (boolValue != null)
        {
            this.configuration.put(getUIPropertyName(LVWebProperties.UI_AUTO_DETECT_PROXY_PROP_NAME), boolValue);
        }
        
        boolValue = this.parseAsBoolean(LVWebProperties.UI_PROXY_COMMUNICATION_PROP_NAME, 
                LVWebProperties.UI_PROXY_COMMUNICATION);
        if (boolValue != null)
        {
            this.configuration.put(getUIPropertyName(LVWebProperties.UI_PROXY_COMMUNICATION_PROP_NAME), boolValue);
        }
        
        // Both values must be present, so the client gets either both geo analytics keys or
        // neither.
        if (LVWebProperties.UI_GEO_ANALYTICS_CUSTOMER_ID != null && LVWebProperties.UI_GEO_ANALYTICS_API_KEY != null)
        {
            this.configuration.put(getUIPropertyName(LVWebProperties.UI_GEO_ANALYTICS_CUSTOMER_ID_PROP_NAME),
                    LVWebProperties.UI_GEO_ANALYTICS_CUSTOMER_ID);
            this.configuration.put(getUIPropertyName(LVWebProperties.UI_GEO_ANALYTICS_API_KEY_PROP_NAME),
                    LVWebProperties.UI_GEO_ANALYTICS_API_KEY);
        }
    }

    /**
     * Accepts only "true" or "false", in any case. Null yields null with no log. Any other text,
     * for example "yes", is logged as a warning and also yields null, so the caller leaves the key
     * out.
     */
    private Boolean parseAsBoolean(String name, String value)
    {
        if (value != null)
        {
            if (!(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")))
            {
                LOGGER.warn("Invalid value for '{}', ignoring '{}'", name, value);
            }
            else
            {
                return Boolean.valueOf(value);
            }
        }
        
        return null;
    }
    
    /**
     * Returns the text after the last dot, for example "x.y.autoDetect" becomes "autoDetect". With
     * no dot, lastIndexOf gives -1, so the whole name is returned.
     */
    private String getUIPropertyName(String name)
    {
        int idx = name.lastIndexOf('.');
        return name.substring(idx + 1, name.length());
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getConfiguration()
    {
        return Response.ok(this.configuration).build();
    }
}
