package com.melnodor.liveview.server.core.dashboard.version;

import com.melnodor.liveview.config.VersionCheck;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to report running versions of Live Datamart and the minimum supported version.
 * 
 * This class is not thread safe.
 */
public final class LDMVersionChecker {

    private static final Logger LOGGER = LoggerFactory.getLogger(LDMVersionChecker.class);

    private String currentLDMVersionAsStr;
    private Version currentLDMVersionAsVer;
    private String minimumLDMVersionAsStr;
    private Version minimumLDMVersionAsVer;
    
    /**
     * Creates LDMVersionChecker for: <br>
     * (i) currently installed version of Live Datamart, and <br>
     * (ii) minimum supported version of Live Datamart.
     */
    public LDMVersionChecker() {
        // The installed version string comes from VersionCheck, and the minimum is chosen by that
        // version's major number.
        this(new VersionCheck().getLVVersionString());
    }

    /**
     * Creates LDMVersionChecker for: <br>
     * (i) given currentLDMVersion, and <br>
     * (ii) minimum supported version of Live Datamart.
     * 
     * @param currentLDMVersion  the currently installed version of Live Datamart
     */
    public LDMVersionChecker(String currentLDMVersion) {
        this.currentLDMVersionAsStr = currentLDMVersion;
        try {
            this.currentLDMVersionAsVer = new Version(this.currentLDMVersionAsStr);
            // Only majors 2 and 10 have a minimum. Any other major throws
            // IllegalArgumentException, which is rethrown below unless the version is "dev".
            this.minimumLDMVersionAsStr = LVWebVersionInfo.INSTANCE.getMinimumLDMVersion(this.currentLDMVersionAsVer.getMajor());
            this.minimumLDMVersionAsVer = new Version(this.minimumLDMVersionAsStr);
        } catch(IllegalArgumentException ae) {
            // A "dev" build (any case) is let through with every Version field left null, so
            // runCheck and the equality test treat it as unknown.
            if(!"dev".equalsIgnoreCase(this.currentLDMVersionAsStr)) {
                throw ae;
            }
        }
    }
    
    /**
     * Creates LDMVersionChecker for given <br>
     * (i) currentLDMVersion, and <br>
     * (ii) minimumLDMVersion of Live Datamart. 
     * 
     * @param currentLDMVersion  the currently installed version of Live Datamart
     * @param minimumLDMVersion  the minimum supported version of Live Datamart
     */
    public LDMVersionChecker(String currentLDMVersion, String minimumLDMVersion) {
        
        this.currentLDMVersionAsStr = currentLDMVersion;
        
        try {
            this.currentLDMVersionAsVer = new Version(this.currentLDMVersionAsStr);

            // This is assigned inside the try, so when a "dev" current version fails to parse, the
            // minimum string also stays null.
            this.minimumLDMVersionAsStr = minimumLDMVersion;
            this.minimumLDMVersionAsVer = new Version(this.minimumLDMVersionAsStr);
            
        } catch(IllegalArgumentException ae) {
            if(!"dev".equalsIgnoreCase(this.currentLDMVersionAsStr)) {
                throw ae;
            }
        }
        
    }
    
    /**
     * If currently installed version of Live Datamart < minimum version of TIBCO
     * Live Datamart, then throw an ISE, else do nothing.
     * 
     * @throws IllegalStateException if the installed version is below the minimum version
     */
    public void runCheck() {
        //Output the version of Live Datamart (if we can find it)
        LOGGER.info("Detected {} as the TIBCO Live Datamart version...", this.currentLDMVersionAsStr);
        
        // If either version is unknown the check passes silently. Only a strictly lower current
        // version fails.
        if(this.currentLDMVersionAsVer != null && this.minimumLDMVersionAsVer != null && this.currentLDMVersionAsVer.compareTo(this.minimumLDMVersionAsVer) < 0) {
            throw new IllegalStateException(String.format("%s %s requires TIBCO Live Datamart %s or higher",
                             LVWebVersionInfo.INSTANCE.getComponentAsASCII(),
                             LVWebVersionInfo.INSTANCE.getVersion(),
                             this.minimumLDMVersionAsStr));
        }
    }
    
    /**
     * Return true if TIBCO Live Datamart version = minimum version of TIBCO Live Datamart.
     * 
     * @return true when TIBCO Live Datamart version == minimum version of TIBCO Live Datamart
     */
    public boolean isCurrentLDMVersionTheMinimumLDMVersion() {

        // This returns false whenever either version is unknown, even if both strings match.
        if(this.currentLDMVersionAsVer != null && this.minimumLDMVersionAsVer != null && this.currentLDMVersionAsVer.compareTo(this.minimumLDMVersionAsVer) == 0) {
            return true;
        }

        return false;
    }

    /**
     * Return Minimum Supported version of Live Datamart by Live View Web
     * 
     * @return the minimum supported version, or null if unknown
     */
    public Version getMinimumLDMVersion() {
        return this.minimumLDMVersionAsVer;
    }

    /**
     * Return currently installed Live Datamart local version
     * 
     * @return the current version, or null if unknown
     */
    public Version getCurrentLDMVersion() {
        return this.currentLDMVersionAsVer;
    }}
