/*
 * Answers the "version" GET with a JSON map of build and version strings. Most values come from
 * the LVWebVersionInfo singleton on each call. The LDM version is looked up once in the
 * constructor and reused for every reply.
 */
package com.melnodor.liveview.server.core.dashboard.resource;

import com.melnodor.liveview.server.core.dashboard.version.LDMVersionChecker;
import com.melnodor.liveview.server.core.dashboard.version.LVWebVersionInfo;
import com.melnodor.liveview.server.core.dashboard.version.Version;

import java.util.HashMap;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

@Component
@Path("version")
public class VersionInfoResource {

    private Version currentLDMVersion;
    /**
     * Holds the version as "major.minor.service". For example, major 4, minor 2 and service 1 give
     * "4.2.1". It stays null when the checker returned no version.
     */
    private String currentLDMVerStr;

    public VersionInfoResource()
    {
        this.currentLDMVersion = new LDMVersionChecker().getCurrentLDMVersion();
        if (this.currentLDMVersion != null)
        {
            this.currentLDMVerStr = String.format("%d.%d.%d",
                    this.currentLDMVersion.getMajor(),
                    this.currentLDMVersion.getMinor(),
                    this.currentLDMVersion.getService());
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getVersionInfo()
    {
        HashMap<String, String> versionInfo = new HashMap<>();
        versionInfo.put("version", LVWebVersionInfo.INSTANCE.getVersion());

        versionInfo.put("build", LVWebVersionInfo.INSTANCE.getBuildNumber());
        versionInfo.put("build_date",
                LVWebVersionInfo.INSTANCE.getBuildDate());
        versionInfo.put("build_commit",
                LVWebVersionInfo.INSTANCE.getBuildCommit());

        versionInfo.put("copyright",
                LVWebVersionInfo.INSTANCE.getCopyrightAsWeb());
        versionInfo.put("copyright_as_ascii",
                LVWebVersionInfo.INSTANCE.getCopyrightAsASCII());

        versionInfo.put("component",
                LVWebVersionInfo.INSTANCE.getComponentAsWeb());
        versionInfo.put("component_as_ascii",
                LVWebVersionInfo.INSTANCE.getComponentAsASCII());
        versionInfo.put("company",
                LVWebVersionInfo.INSTANCE.getCompany());

        // Without a detected LDM version, the client sees "latest" and getDocURLPath receives
        // null. Otherwise a Version is rebuilt from the formatted string to choose the
        // documentation path.
        versionInfo.put("ldm_version", (this.currentLDMVerStr == null ? "latest" : this.currentLDMVerStr));
        versionInfo.put("ldm_doc_path", LVWebVersionInfo.INSTANCE
                .getDocURLPath(this.currentLDMVerStr == null ? null : new Version(this.currentLDMVerStr)));

        return Response.ok(versionInfo).build();
    }
}
