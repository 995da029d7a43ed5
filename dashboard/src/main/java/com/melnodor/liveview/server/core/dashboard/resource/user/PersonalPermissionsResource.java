/*
 * Serves GET requests under permissions/ that report which resources the calling user may act on
 * for a given permission kind, optionally narrowed to a resource type and a resource id. The three
 * endpoints all delegate to one helper that branches on the caller's state. Unauthenticated
 * callers get permissions built in memory for every requested type, CREATE is answered from the
 * Shiro subject's permission checks, and any other kind is read from the permission store by
 * principal. Stored permissions of type ANY are expanded into one copy per requested type. The
 * answer is a JSON list of Permission models, with 400 for a bad permission or resource type and
 * 500 for storage failures.
 */
package com.melnodor.liveview.server.core.dashboard.resource.user;

import com.melnodor.liveview.server.core.dashboard.authz.LiveViewWebPermission;
import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.models.ModelCloner;
import com.melnodor.liveview.server.core.dashboard.models.ModelCloningException;
import com.melnodor.liveview.server.core.dashboard.models.Permission;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.resource.BaseModelResource;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.security.Identity;
import com.melnodor.liveview.server.core.dashboard.security.IdentityFactory;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactory;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Resource;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Path("permissions")
public class PersonalPermissionsResource extends BaseModelResource<Permission>
{
    private final static Logger LOGGER = LoggerFactory.getLogger(PersonalPermissionsResource.class);

    /**
     * Injected by the container; getPermissions uses it to open the permission store.
     */
    @Resource
    PersistentStoreFactory storeFactory;

    public PersonalPermissionsResource()
    {
        super(LOGGER, ResourceType.PERMISSION);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{permissionType}")
    public Response getAllPermissionByPermissionType(@PathParam("permissionType") String permissionType)
    {
        // A null resource type means every permissible type, and a null resource id means
        // ANY_RESOURCE_ID in built permissions and no id condition in store queries.
        return getAllPermissions(permissionType, null, null);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{permissionType}/{resourceType}")
    public Response getAllPermissionByPermissionTypeAndResourceType(@PathParam("permissionType") String permissionType, @PathParam("resourceType") String resourceType)
    {
        return getAllPermissions(permissionType, resourceType, null);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{permissionType}/{resourceType}/{resourceId}")
    public Response getAllPermissionByPermissionTypeAndResourceTypeAndResourceId(@PathParam("permissionType") String permissionType, @PathParam("resourceType") String resourceType, @PathParam("resourceId") String resourceId)
    {
        return getAllPermissions(permissionType, resourceType, resourceId);
    }

    private Response getAllPermissions(String permissionType, String resourceType, String resourceId)
    {
        if (permissionType == null)
        {
            return Response.ok().build();
        }
        try
        {
            // Case-insensitive match against the enum constant names, so "read" becomes READ; an
            // unknown name throws IllegalArgumentException, which the catch below turns into a
            // 400.
            Permissions permission = Permissions.valueOf(permissionType.toUpperCase());

            ResourceType requestedType = null;
            if (resourceType != null)
            {
                // A type name that parse cannot resolve gives null and a 400, whereas an absent
                // type means all types.
                requestedType = ResourceType.parse(resourceType, true);
                if (requestedType == null)
                {
                    return Response.status(Status.BAD_REQUEST).entity(toMap("Illegal resource type", null)).build();
                }
            }

            List<Permission> existingPermissions = new LinkedList<>();
            Subject subject = getSubject();
            Identity identity = IdentityFactory.getIdentity(subject);
            // Unauthenticated callers never reach the store; each type gets a permission whose
            // value is permission.allow(0), authored by and granted to the identity from
            // IdentityFactory.
            if (!subject.isAuthenticated())
            {
                for (ResourceType rType : getResourceTypes(requestedType))
                {
                    existingPermissions.add(createPermission(identity, rType, resourceId != null ? resourceId : Permission.ANY_RESOURCE_ID, permission.allow(0)));
                }
            }
            else
            {
                // CREATE is checked against the subject rather than stored rows, so a type is
                // listed only when Shiro grants CREATE on it; types without the grant are omitted
                // rather than reported as denied.
                if (permission.compareTo(Permissions.CREATE) == 0)
                {
                    for (ResourceType rType : getResourceTypes(requestedType))
                    {
                        if (subject.isPermitted(new LiveViewWebPermission(rType, Permissions.CREATE)))
                        {
                            existingPermissions.add(createPermission(identity, rType, resourceId != null ? resourceId : Permission.ANY_RESOURCE_ID,
                                                                     Permissions.CREATE.allow(0)));
                        }
                    }
                }
                else // query store
                {
                    // Conditions are added in a fixed order (principal, then type, then id), and
                    // the retry below depends on that order because it removes the condition at
                    // index 1.
                    SearchQuery query = new SearchQuery();
                    query.addCondition("principal", SearchCondition.OPERATOR.EQUAL_TO, identity.getId());
                    // A requested type of ANY adds no type condition, so rows of every type match.
                    if ((requestedType != null) && (requestedType.compareTo(ResourceType.ANY) != 0))
                    {
                        query.addCondition("resourceType", SearchCondition.OPERATOR.EQUAL_TO, requestedType);
                    }
                    if (resourceId != null)
                    {
                        query.addCondition("resourceId", SearchCondition.OPERATOR.EQUAL_TO, resourceId);
                    }

                    existingPermissions = getPermissions(query, permission, requestedType);

                    // Index 1 is the type condition when a specific type was requested, otherwise
                    // the id condition; for example type CARD plus id 7 with no match retries on
                    // principal and id only.
                    if (existingPermissions.isEmpty()) // retry without the second condition
                    {
                        query.removeCondition(1);
                        existingPermissions = getPermissions(query, permission, requestedType);
                    }
                }
            }
            // An empty list is still a 200.
            return Response.ok(existingPermissions).build();
        }
        catch (StorageException | IOException e)
        {
            // type and logger are inherited from the base class.
            String msg = String.format("could not get all %s(s)", type.toString());
            logger.error(msg, e);
            return Response.serverError().entity(toMap(msg, e)).build();
        }
        catch (IllegalArgumentException e)
        {
            // Besides unknown permission names, any IllegalArgumentException thrown in the try
            // block ends up here as a 400.
            return Response.status(Status.BAD_REQUEST).entity(toMap("Illegal permission type", e)).build();
        }
    }

    /**
     * Returns the single requested type, or, when none was requested, every type that supports the
     * PERMISSIBLE feature; both building loops and the ANY expansion use this to decide which
     * types to report.
     */
    private ResourceType [] getResourceTypes(ResourceType resourceType)
    {
        if (resourceType != null)
        {
            return new ResourceType [] { resourceType };
        }
        return ResourceType.valuesSupporting(ResourceType.FEATURE.PERMISSIBLE);
    }

    /**
     * Streams matching rows from the permission store and keeps those whose stored value the
     * requested permission accepts through isAllowed; try-with-resources closes the iterator even
     * if loading fails midway.
     */
    private List<Permission> getPermissions(SearchQuery query, Permissions permission, ResourceType requestedType) throws IOException, StorageException
    {
        List<Permission> existingPermissions = new LinkedList<>();
        try (CloseableIterator<Permission> permissions = storeFactory.getPersistentStore(ResourceType.PERMISSION).load(query))
        {
            while (permissions.hasNext())
            {
                Permission storedPermission = permissions.next();
                if (permission.isAllowed(storedPermission.getValue()))
                {
                    // A row granted on type ANY is copied once per reported type; with no
                    // requested type it becomes one clone per permissible type, each with its type
                    // replaced, and the stored row itself is not added.
                    if (storedPermission.getResourceType().compareTo(ResourceType.ANY) == 0)
                    {
                        for (ResourceType permissibleType : getResourceTypes(requestedType))
                        {
                            try
                            {
                                // Cloning leaves the stored model unchanged while each copy gets
                                // its own type; a copy that fails to clone is logged and skipped,
                                // so the list can come back shorter without an error.
                                Permission typeSpecificPermission = ModelCloner.clone(storedPermission);
                                typeSpecificPermission.setResourceType(permissibleType);
                                existingPermissions.add(typeSpecificPermission);
                            }
                            catch (ModelCloningException cloneError)
                            {
                                String msg = String.format("could not clone %s", storedPermission.toString());
                                logger.error(msg, cloneError);
                            }
                        }
                    }
                    else
                    {
                        existingPermissions.add(storedPermission);
                    }
                }
            }
            return existingPermissions;
        }
    }

    /**
     * Builds an unsaved permission in memory: author and principal are both the caller's id, and
     * the id is the creation time in milliseconds as a string.
     */
    private Permission createPermission(Identity identity, ResourceType type, String resourceId, int value)
    {
        Permission p = new Permission();
        p.setAuthor(identity.getId());
        p.setCreatedDate(System.currentTimeMillis());
        p.setId(String.valueOf(p.getCreatedDate()));
        p.setModifiedDate(p.getCreatedDate());
        p.setPrincipal(p.getAuthor());
        p.setResourceId(resourceId);
        p.setResourceType(type);
        p.setValue(value);
        return p;
    }
}
