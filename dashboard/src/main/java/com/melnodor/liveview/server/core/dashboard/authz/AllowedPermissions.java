/*
 * Maps each resource type to the permissions that may be granted on it. The table is built once
 * when the class loads and is read through get.
 */
package com.melnodor.liveview.server.core.dashboard.authz;

import static com.melnodor.liveview.server.core.dashboard.authz.Permissions.CREATE;
import static com.melnodor.liveview.server.core.dashboard.authz.Permissions.DELETE;
import static com.melnodor.liveview.server.core.dashboard.authz.Permissions.EXPORT_DATA;
import static com.melnodor.liveview.server.core.dashboard.authz.Permissions.PERSONALIZE;
import static com.melnodor.liveview.server.core.dashboard.authz.Permissions.READ;
import static com.melnodor.liveview.server.core.dashboard.authz.Permissions.UPDATE;

import com.melnodor.liveview.server.core.dashboard.models.ResourceType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AllowedPermissions {
    /**
     * Filled only in the static block and never changed afterwards by this class.
     */
    private static Map<ResourceType, List<Permissions>> typeToPermissions;
    static {
        typeToPermissions = new HashMap<ResourceType, List<Permissions>>();

        typeToPermissions.put(ResourceType.PERMISSION, Arrays.asList(CREATE, READ, UPDATE, DELETE));
        typeToPermissions.put(ResourceType.PERSONALIZATIONS, Arrays.asList(CREATE, READ, UPDATE, DELETE));
        typeToPermissions.put(ResourceType.QUERY, Arrays.asList(CREATE, READ, UPDATE, DELETE, PERSONALIZE));
        typeToPermissions.put(ResourceType.DASHBOARD, Arrays.asList(CREATE, READ, UPDATE, DELETE, PERSONALIZE));
        typeToPermissions.put(ResourceType.PAGE, Arrays.asList(CREATE, READ, UPDATE, DELETE, PERSONALIZE));
        // CARD is the only type that also allows EXPORT_DATA.
        typeToPermissions.put(ResourceType.CARD, Arrays.asList(CREATE, READ, UPDATE, DELETE, PERSONALIZE, EXPORT_DATA));
        typeToPermissions.put(ResourceType.PREFERENCES, Arrays.asList(CREATE, READ, UPDATE, DELETE, PERSONALIZE));
        typeToPermissions.put(ResourceType.LINKAGE, Arrays.asList(CREATE, READ, UPDATE, DELETE, PERSONALIZE));

        // The ANY entry allows the four CRUD permissions but not PERSONALIZE.
        typeToPermissions.put(ResourceType.ANY, Arrays.asList(CREATE, READ, UPDATE, DELETE));
    }

    /**
     * Returns null for a type with no entry. The returned list is the shared fixed-size
     * Arrays.asList list, so calling set on it would change it for every caller.
     */
    public static List<Permissions> get(ResourceType type) {
        return typeToPermissions.get(type);
    }
}
