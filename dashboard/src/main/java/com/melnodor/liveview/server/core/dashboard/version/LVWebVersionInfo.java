/*
 * Loads the version.properties resource that sits beside this class into a Properties object once,
 * inside a singleton built when the class is initialized, and answers version queries from it.
 * Each getter turns an enum constant into a property key and reads that key. The doc-path property
 * is parsed once into a Version-to-path map that getDocURLPath consults, with fallbacks. A missing
 * or unreadable resource throws IllegalStateException during class initialization.
 */
package com.melnodor.liveview.server.core.dashboard.version;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Captures version file data of this component as properties and provides
 * accessors to version information.
 *
 */
public final class LVWebVersionInfo {
    
    /**
     * Each constant maps to a property key by lowercasing it and turning underscores into dots, so
     * MINIMUM_10x_LDM_VERSION becomes minimum.10x.ldm.version.
     */
    private enum KEYS {
        COMPANY,
        COMPONENT,
        COMPONENT_ASCII,
        COMPONENT_WEB,
        COPYRIGHT,
        COPYRIGHT_ASCII,
        COPYRIGHT_WEB,
        VERSION,
        BUILD_NUMBER,
        BUILD_DATE,
        BUILD_COMMIT,
        COMPLETE_VERSION,
        MINIMUM_LDM_VERSION,
        MINIMUM_10x_LDM_VERSION,
        LDM_DOC_PATH;
        
        String getPropertyKey() {
            return this.toString().toLowerCase().replaceAll("_", ".");
        }
    }
    
    /**
     * Built eagerly, so any exception from the constructor surfaces as an
     * ExceptionInInitializerError on the first use of this class.
     */
    public static final LVWebVersionInfo INSTANCE = new LVWebVersionInfo();
    
    private Properties properties;
    
    private Map<Version, String> ldmVersionToDocPathMap;
    
    private LVWebVersionInfo() {
        
        // The name is relative, so it resolves inside this class's package on the classpath.
        InputStream resourceAsStream = this.getClass().getResourceAsStream("version.properties");
        
        if( resourceAsStream == null ) {
            throw new IllegalStateException("could not find version information");
        }
        
        this.properties = new Properties();
        
        this.ldmVersionToDocPathMap = new HashMap<>();
        
        // try-with-resources closes the stream whether loading and parsing succeed or fail.
        try (InputStream in = resourceAsStream) {
            this.properties.load(in);
            
            this.ldmVersionToDocPathMap =
                    parseLDMDocPaths(this.properties.getProperty(KEYS.LDM_DOC_PATH.getPropertyKey()));
        } catch( IOException ex ) {
            throw new IllegalStateException("could not load version information", ex);
        }
        
    }
    
    /**
     * Expects comma-separated version:path tokens, such as 10.4.0:str,2.2.0:sb-lv, which yields
     * two entries. Tokens without a colon are skipped, and only the first colon splits, so a path
     * may contain colons. Tokens are not trimmed. A later token with an equal Version replaces an
     * earlier one. Null input gives an empty map.
     */
    private Map<Version, String> parseLDMDocPaths(String ldmDocPaths) {
        Map<Version, String> versionToPathMap = new HashMap<>();
        if (ldmDocPaths != null) {
            for (String token : ldmDocPaths.split(",")) {
                int idx = token.indexOf(":");
                if (idx != -1) {
                    versionToPathMap.put(new Version(token.substring(0, idx)), token.substring(idx + 1));
                }
            }
        }
        return versionToPathMap;
    }

    public String getCompany() {
        return this.properties.getProperty(KEYS.COMPANY.getPropertyKey());
    }
    
    public String getComponent() {
        return this.properties.getProperty(KEYS.COMPONENT.getPropertyKey());
    }
    
    public String getComponentAsASCII() {
        return this.properties.getProperty(KEYS.COMPONENT_ASCII.getPropertyKey());
    }
    
    public String getComponentAsWeb() {
        return this.properties.getProperty(KEYS.COMPONENT_WEB.getPropertyKey());
    }
    
    public String getCopyright() {
        return this.properties.getProperty(KEYS.COPYRIGHT.getPropertyKey());
    }
    
    public String getCopyrightAsASCII() {
        return this.properties.getProperty(KEYS.COPYRIGHT_ASCII.getPropertyKey());
    }
    
    public String getCopyrightAsWeb() {
        return this.properties.getProperty(KEYS.COPYRIGHT_WEB.getPropertyKey());
    }
    
    public String getVersion() {
        return this.properties.getProperty(KEYS.VERSION.getPropertyKey());
    }
    
    public String getBuildNumber() {
        return this.properties.getProperty(KEYS.BUILD_NUMBER.getPropertyKey());
    }
    
    public String getBuildDate() {
        return this.properties.getProperty(KEYS.BUILD_DATE.getPropertyKey());
    }

    public String getBuildCommit() {
        return this.properties.getProperty(KEYS.BUILD_COMMIT.getPropertyKey());
    }
    
    public String getCompleteVersion() {
        return this.properties.getProperty(KEYS.COMPLETE_VERSION.getPropertyKey());
    }

    /**
     * Only majors 2 and 10 have minimums. Any other major throws IllegalArgumentException, which
     * LDMVersionChecker rethrows unless its version string is dev.
     */
    String getMinimumLDMVersion(int majorPlatformVersion) {

        if (2 == majorPlatformVersion) {
            return this.properties.getProperty(KEYS.MINIMUM_LDM_VERSION.getPropertyKey());
        } else if (10 == majorPlatformVersion) {
            return this.properties.getProperty(KEYS.MINIMUM_10x_LDM_VERSION.getPropertyKey());
        } else {
            throw new IllegalArgumentException("Invalid major platform version - " + majorPlatformVersion);
        }
    }
    
    /**
     * A null version gives sb-lv. A version missing from the map falls back by major: 10 gives
     * str, anything else, such as 2, gives sb-lv.
     */
    public String getDocURLPath(Version version) {
        if (version == null) {
            return "sb-lv";
        }
        return this.ldmVersionToDocPathMap.getOrDefault(version,
                version.getMajor() == 10 ? "str" : "sb-lv");
    }
    
    /**
     * Outputs basic fields of version information
     * @param args unused
     */
    public static void main(String[] args) {
        // A property absent from the file prints as null.
        System.out.println(LVWebVersionInfo.INSTANCE.getCompany() + " - " +
                           LVWebVersionInfo.INSTANCE.getComponentAsASCII() + " " +
                           LVWebVersionInfo.INSTANCE.getVersion());
    }
}
