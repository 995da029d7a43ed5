/*
 * Exports one principal's stored permissions either as the raw permission collection for JSON or
 * as a properties-format text file. run only fetches the existing permissions and returns a
 * JobOutput. The text is built lazily through getWriter on the first text/plain getEntity or
 * getLength call: it sorts the entries, renders each permission value as names and stores them
 * under a descriptive header. The task is marked done only when that text is first built, so a
 * consumer that asks only for JSON never completes it.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import com.melnodor.liveview.server.core.dashboard.authz.AllowedPermissions;
import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.jobs.JobException;
import com.melnodor.liveview.server.core.dashboard.jobs.JobInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobOutput;
import com.melnodor.liveview.server.core.dashboard.jobs.JobProgressMonitor;
import com.melnodor.liveview.server.core.dashboard.models.Permission;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.service.MetaDataException;
import com.melnodor.liveview.server.core.dashboard.storage.file.BulkPermissions;
import com.melnodor.liveview.server.core.dashboard.utils.OrderedProperties;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.ws.rs.core.MediaType;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;

@JobInfo(
    name = "export_permissions",
    displayName = "lvweb-permissions-export",
    description = "Allows export of permissions",
    produces = {MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN}
)
public class ExportPermissionsJob
    extends BaseLVWebPermissionsJob
{
    @Override
    protected JobOutput run(final Subject subject)
            throws IllegalArgumentException,
                   UnauthorizedException,
                   JobException
    {
        final JobProgressMonitor.Task task = progressMonitor.beginTask("export");
        task.worked(String.format("Exporting all permissions(s) of %s", principal));
        try
        {
            // Failures while fetching the permissions surface here as JobException. Failures while
            // building the text happen later, as IOException from getEntity or getLength.
            final BulkPermissions existingPermissions = getExistingPermissions(subject, principal);
            return new JobOutput() {
                // A cache shared by getEntity and getLength, so both use the same text and the
                // export is built only once.
                private StringWriter writer;
                private ByteArrayInputStream stream;

                @Override
                public String getName()
                {
                    return principal + ".permissions";
                }

                @Override
                public Object getEntity(MediaType mediaType)
                        throws IllegalArgumentException,
                               IOException
                {
                    if(mediaType.isCompatible(MediaType.TEXT_PLAIN_TYPE)) {
                        // The text stream can be handed out only once; a second text/plain request
                        // on the same output fails with IOException.
                        if (stream != null) {
                            throw new IOException();
                        }
                        stream = new ByteArrayInputStream(getWriter().getBuffer().toString().getBytes());
                        return stream;
                    }
                    if(mediaType.isCompatible(MediaType.APPLICATION_JSON_TYPE)) {
                        // For JSON the permission collection itself is returned and serialization
                        // is left to the caller, so the text is never built on this path.
                        return existingPermissions.getPermissions();
                    }
                    throw new IllegalArgumentException("Unsupported MediaType[" + mediaType + "]");
                }

                @Override
                public long getLength(MediaType mediaType)
                        throws IllegalArgumentException,
                               IOException
                {
                    if(mediaType.isCompatible(MediaType.TEXT_PLAIN_TYPE)) {
                        // the length of the bytes that getEntity streams
                        return getWriter().getBuffer().toString().getBytes().length;
                    }
                    // Other media types report -1, an unknown length.
                    return -1;
                }

                private StringWriter getWriter()
                        throws IOException
                {
                    if(writer == null) {
                        // Runs only on the first call; later calls return the cached writer
                        // without exporting again or marking the task done again.
                        Properties properties = exportPermissions(subject, principal, existingPermissions);
                        writer = new StringWriter();
                        // Properties.store writes each prologue line as a '#' comment and adds a
                        // timestamp comment line before the entries.
                        properties.store(writer, generatePrologue(principal));
                        task.done(String.format("Exported all permissions(s) of %s", principal));
                    }
                    return writer;
                }
            };
        }
        catch (MetaDataException | IOException e)
        {
            throw new JobException(String.format("Could not export permissions(s) of %s", principal), e);
        }
    }

    // Keys take the form "<lower-case type>/<resourceId>" and values list the allowed permission
    // names. Types are set in ResourceType order, and ids in string order within each type.
    private Properties exportPermissions(
            Subject subject,
            String principal,
            BulkPermissions bulkPermissions)
    {
        OrderedProperties properties = new OrderedProperties();

        List<ResourceType> keys = new ArrayList<ResourceType>(bulkPermissions.keySet());
        Collections.sort(keys, new Comparator<ResourceType>() {

            @Override
            public int compare(ResourceType o1, ResourceType o2)
            {
                return o1.compareTo(o2);
            }
        });

        for (ResourceType type : keys)
        {
            List<Permission> permissions = new LinkedList<Permission>(bulkPermissions.get(type));
            Collections.sort(permissions, new Comparator<Permission>() {

                @Override
                public int compare(Permission o1, Permission o2)
                {
                    String resourceId1 = o1.getResourceId();
                    String resourceId2 = o2.getResourceId();
                    if(resourceId1 == null || resourceId2 == null) {
                        // Null ids sort last. Comparing null with "a" returns 1, so the null entry
                        // follows, and two nulls compare equal. A null id gives a key that ends in
                        // "/null".
                        return resourceId1 == resourceId2 ? 0 : resourceId1 == null ? 1 : -1;
                    }
                    return resourceId1.compareTo(resourceId2);
                }
            });

            for (Permission permission : permissions)
            {
                String name = type.toString().toLowerCase() + "/" + permission.getResourceId();
                // Only the permission names that AllowedPermissions lists for this type are
                // offered.
                String permissionsAsStr = toString(AllowedPermissions.get(type), permission.getValue());
                properties.setProperty(name, permissionsAsStr);
            }
        }
        return properties;
    }

    private String toString(List<Permissions> possiblePermissions, int permissionValue)
    {
        // A value that allows ANY is written only as that single name, whatever other bits it has
        // set.
        if(Permissions.ANY.isAllowed(permissionValue)) {
            return Permissions.ANY.toString().toLowerCase();
        }
        StringBuilder sb = new StringBuilder();
        // Otherwise each allowed name is appended in list order with comma separators. With two
        // listed entries x and y both set, the result is "x,y", and with none set it is an empty
        // string.
        for(Permissions possiblePermission : possiblePermissions) {
            if(possiblePermission.isAllowed(permissionValue)) {
                if(sb.length() != 0) {
                    sb.append(",");
                }
                sb.append(possiblePermission.toString().toLowerCase());
            }
        }
        return sb.toString();
    }

    // Builds the file's header comment: the key syntax and, for each permissible type, the
    // permissions that type accepts.
    private String generatePrologue(String principal)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Exported permissions for ").append(principal).append("\n");
        sb.append("Export Syntax\n");
        sb.append("ResourceType/ResourceId=<comma seperated list of allowed permissions>\n");
        sb.append("\twhere\n");
        sb.append("\t\tResource Type can be one of " + Arrays.asList(ResourceType.valuesSupporting(ResourceType.FEATURE.PERMISSIBLE))); sb.append("\t\n");
        sb.append("\t\tResource Id is the id of the resource or -1 for any\n");
        sb.append("\t\tpermissions are based on the resource type\n");
        for(ResourceType type : ResourceType.valuesSupporting(ResourceType.FEATURE.PERMISSIBLE)) {
            sb.append("\t\t\t" + type + " can have a combination of " + AllowedPermissions.get(type) + " or " + Permissions.ANY +"\n");
        }
        return sb.toString();
    }
}
