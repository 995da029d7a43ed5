/*
 * Handles REST requests to create, read, replace and remove a share, meaning the set of Permission
 * records one caller authored on one resource, each granting a value to a principal. Each public
 * method strips the plural path segment to a ResourceType, rejects unknown or unshareable types
 * with 404, and checks that the caller owns the resource through an inner QuickResource that loads
 * it. Then getSharePermissions finds the caller's existing records, and the method creates, saves
 * or deletes Permission entities in the PERMISSION store. Storage failures are logged and returned
 * as 500 with an error map.
 */
package com.melnodor.liveview.server.core.dashboard.resource.user;

import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.Permission;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.models.Share;
import com.melnodor.liveview.server.core.dashboard.resource.BaseModelResource;
import com.melnodor.liveview.server.core.dashboard.resource.BaseResource;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.security.Identity;
import com.melnodor.liveview.server.core.dashboard.security.IdentityFactory;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStore;
import com.melnodor.liveview.server.core.dashboard.storage.StaleElementException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShareResource extends BaseResource {

    /**
     * Used by this resource's base class and by every QuickResource built here, so all log lines
     * come from one logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ShareResource.class);

    public ShareResource() {
        super(LOGGER);
    }

    /*
     * User shall only have one share per resource instance. It will be comprised of multiple permissions. Share
     * comprised of non-user supplied meta-data (createDate/updateDate and author). Permission will be in charge for
     * grants/revokes. Revoke is done as delete.
     */

    public Response createShare(@Context UriInfo uriInfo, @PathParam("resourceType") String resourceTypePlural,
            Share shareDetails) {
        // The path segment is plural, and dropping its last character gives the singular name that
        // is parsed, e.g. "dashboards" becomes "dashboard".
        String resourceType = resourceTypePlural.substring(0, resourceTypePlural.length() - 1);

        // validate the resource type
        ResourceType rType = ResourceType.parse(resourceType, true);
        if (rType == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(toMap("Unknown ResourceType[" + resourceTypePlural + "]", null)).build();
        }

        // validate the resource can be shared
        if (!rType.supports(ResourceType.FEATURE.SHAREABLE)) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(toMap("Unshareable ResourceType[" + resourceTypePlural + "]", null)).build();
        }

        // validate the share
        QuickResource<BaseModel> quickResource = new QuickResource<>(LOGGER, rType);
        // Checks the body's resourceId, ownership, and that there is at least one permission with
        // a valid principal. Any non-200 result from this is returned to the client unchanged.
        Response response = validateShareDetails(rType, quickResource, shareDetails);
        if (response.getStatus() != Response.Status.OK.getStatusCode()) {
            return response;
        }

        // make sure share does not already exist
        Identity identity = IdentityFactory.getIdentity(getSubject());
        try (CloseableIterator<Permission> permissions = getSharePermissions(identity, rType,
                    shareDetails.getResourceId())) {
            // Any existing record by this author on this resource counts as a share, which keeps
            // at most one share per author and resource. Changes must go through updateShare.
            if (permissions.hasNext()) {
                return Response.status(Response.Status.BAD_REQUEST).entity(toMap("Already Shared", null)).build();
            }

            // create all of the permissions
            PersistentStore permissionStore = storeFactory.getPersistentStore(ResourceType.PERMISSION);
            for (Share.SharePermission sharePermission : shareDetails.getPermissions()) {
                try {
                    Permission permission = new Permission();
                    // Created and modified dates get the same timestamp, so a new record shows it
                    // was never changed.
                    permission.setCreatedDate(System.currentTimeMillis());
                    permission.setModifiedDate(permission.getCreatedDate());
                    permission.setAuthor(identity.getId());
                    permission.setPrincipal(sharePermission.getPrincipal());
                    permission.setResourceType(rType);
                    permission.setResourceId(shareDetails.getResourceId());
                    permission.setValue(sharePermission.getValue());

                    // Records are stored one by one with no rollback. If a later create fails, the
                    // ones already stored stay, and the next createShare call then gets "Already
                    // Shared".
                    permissionStore.create(permission);
                } catch (StorageException e) {
                    String msg = String.format("could not create the share");
                    LOGGER.error(msg, e);
                    return Response.serverError().entity(toMap(msg, e)).build();
                }
            }

            // The Location header is the request's absolute path with the shared resource id
            // appended. The body echoes the request's Share.
            URI uri = uriInfo.getAbsolutePathBuilder().path(shareDetails.getResourceId()).build();

            return Response.created(uri).entity(shareDetails).build();

        } catch (StorageException | IOException e) {
            String msg = String.format("could not read share permissions");
            LOGGER.error(msg, e);
            return Response.serverError().entity(toMap(msg, e)).build();
        }
    }

    public Response getShare(@PathParam("resourceType") String resourceTypePlural,
            @PathParam("resourceId") String resourceId) {
        String resourceType = resourceTypePlural.substring(0, resourceTypePlural.length() - 1);

        // validate the resource type
        ResourceType rType = ResourceType.parse(resourceType, true);
        if (rType == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(toMap("Unknown ResourceType[" + resourceTypePlural + "]", null)).build();
        }

        // validate the resource can be shared
        if (!rType.supports(ResourceType.FEATURE.SHAREABLE)) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(toMap("Unshareable ResourceType[" + resourceTypePlural + "]", null)).build();
        }

        // validate the resource
        QuickResource<BaseModel> quickResource = new QuickResource<>(LOGGER, rType);
        // true turns "not owner" into 403, since the resource id comes from the URL. A failed load
        // response, such as not found, is passed through as is.
        Response response = validateResource(rType, resourceId, quickResource, true);
        if (response.getStatus() != Response.Status.OK.getStatusCode()) {
            return response;
        }

        // lookup share
        Identity identity = IdentityFactory.getIdentity(getSubject());
        // read permissions
        try (CloseableIterator<Permission> permissions = getSharePermissions(identity, rType, resourceId)) {
            // An owned resource with no records by this caller is reported as 404 rather than as
            // an empty share.
            if (!permissions.hasNext()) {
                return Response.status(Response.Status.NOT_FOUND).entity(toMap("No shares found", null)).build();
            }
            // TreeSet sorts the permissions by SharePermission's natural order, so that type must
            // be Comparable. Sorting gives a stable order in the response whatever order the store
            // returns.
            TreeSet<Share.SharePermission> sharePermissions = new TreeSet<>();
            while (permissions.hasNext()) {
                Permission permission = permissions.next();
                Share.SharePermission sharePermission = new Share.SharePermission();
                sharePermission.setPrincipal(permission.getPrincipal());
                sharePermission.setValue(permission.getValue());

                sharePermissions.add(sharePermission);
            }

            Share shareDetails = new Share();
            shareDetails.setResourceId(resourceId);
            shareDetails.setPermissions(sharePermissions);

            return Response.ok(shareDetails).build();

        } catch (StorageException | IOException e) {
            String msg = String.format("could not read share permissions");
            LOGGER.error(msg, e);
            return Response.serverError().entity(toMap(msg, e)).build();
        }
    }

    public Response updateShare(@PathParam("resourceType") String resourceTypePlural,
            @PathParam("resourceId") String resourceId, Share shareDetails) {
        String resourceType = resourceTypePlural.substring(0, resourceTypePlural.length() - 1);

        // validate the resource type
        ResourceType rType = ResourceType.parse(resourceType, true);
        if (rType == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(toMap("Unknown ResourceType[" + resourceTypePlural + "]", null)).build();
        }

        // validate the resource can be shared
        if (!rType.supports(ResourceType.FEATURE.SHAREABLE)) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(toMap("Unshareable ResourceType[" + resourceTypePlural + "]", null)).build();
        }

        // validate the share
        QuickResource<BaseModel> quickResource = new QuickResource<>(LOGGER, rType);
        // The same checks as createShare run on the body. They give 400 rather than 403 for a
        // resource the caller does not own.
        Response response = validateShareDetails(rType, quickResource, shareDetails);
        if (response.getStatus() != Response.Status.OK.getStatusCode()) {
            return response;
        }
        // validateShareDetails checked the resource of the body, which must be the one in the path
        if (!resourceId.equals(shareDetails.getResourceId())) {
            return Response.status(Response.Status.BAD_REQUEST).entity(toMap("Mismatch ResourceId", null)).build();
        }

        // lookup share
        Identity identity = IdentityFactory.getIdentity(getSubject());
        // read permissions
        try (CloseableIterator<Permission> permissions = getSharePermissions(identity, rType, resourceId)) {
            // Stored records are keyed by principal, so each requested permission can be matched
            // to the record it replaces. Entries left in this map at the end are the ones to
            // delete.
            Map<String, Permission> permissionsByPrincipal = new HashMap<>();
            // No existing records is not an error here. Every requested permission is then
            // created, so update also works as create.
            while (permissions.hasNext()) {
                Permission permission = permissions.next();
                permissionsByPrincipal.put(permission.getPrincipal(), permission);
            }

            // update permissions
            for (Share.SharePermission sharePermission : shareDetails.getPermissions()) {
                Permission existingPermission = permissionsByPrincipal.get(sharePermission.getPrincipal());
                if (existingPermission != null) {
                    // only update if different
                    if (!existingPermission.getValue().equals(sharePermission.getValue())) {
                        existingPermission.setValue(sharePermission.getValue());
                        storeFactory.getPersistentStore(ResourceType.PERMISSION).save(existingPermission, true);
                    }
                    // Removing the matched principal marks its record as kept. For example, stored
                    // {alice: read, bob: write} and requested {alice: write, carol: read} save
                    // alice as write, create carol, and leave bob to be deleted.
                    permissionsByPrincipal.remove(sharePermission.getPrincipal());
                } else {
                    // A principal with no stored record gets a new one, built the same way as in
                    // createShare.
                    Permission permission = new Permission();
                    permission.setCreatedDate(System.currentTimeMillis());
                    permission.setModifiedDate(permission.getCreatedDate());
                    permission.setAuthor(identity.getId());
                    permission.setPrincipal(sharePermission.getPrincipal());
                    permission.setResourceType(rType);
                    permission.setResourceId(shareDetails.getResourceId());
                    permission.setValue(sharePermission.getValue());

                    storeFactory.getPersistentStore(ResourceType.PERMISSION).create(permission);
                }
            }

            // delete any missing permissions
            for (Permission unwantedPermission : permissionsByPrincipal.values()) {
                storeFactory.getPersistentStore(ResourceType.PERMISSION).delete(unwantedPermission.getId());
            }

            // As with createShare, steps already done before a storage failure are not undone, so
            // a 500 can leave a partly updated share.
            return Response.ok(shareDetails).build();
        } catch (StorageException | ElementNotFoundException | StaleElementException | IOException e) {
            String msg = String.format("could not update share permissions");
            LOGGER.error(msg, e);
            return Response.serverError().entity(toMap(msg, e)).build();
        }

    }

    public Response deleteShare(@PathParam("resourceType") String resourceTypePlural,
            @PathParam("resourceId") String resourceId) {
        String resourceType = resourceTypePlural.substring(0, resourceTypePlural.length() - 1);

        // validate the resource type
        ResourceType rType = ResourceType.parse(resourceType, true);
        if (rType == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(toMap("Unknown ResourceType[" + resourceTypePlural + "]", null)).build();
        }

        // validate the resource can be shared
        if (!rType.supports(ResourceType.FEATURE.SHAREABLE)) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(toMap("Unshareable ResourceType[" + resourceTypePlural + "]", null)).build();
        }

        // validate the resource
        QuickResource<BaseModel> quickResource = new QuickResource<>(LOGGER, rType);
        // Same ownership check as getShare. Only the owner can remove a share, and a non-owner
        // gets 403.
        Response response = validateResource(rType, resourceId, quickResource, true);
        if (response.getStatus() != Response.Status.OK.getStatusCode()) {
            return response;
        }

        // lookup permissions
        Identity identity = IdentityFactory.getIdentity(getSubject());
        // read permissions
        try (CloseableIterator<Permission> permissions = getSharePermissions(identity, rType, resourceId)) {
            // Every record this caller authored on the resource is deleted. If there are none, the
            // loop does nothing and 200 is still returned.
            while (permissions.hasNext()) {
                Permission permission = permissions.next();

                // A record that disappears between the search and this delete raises
                // ElementNotFoundException, which becomes a 500.
                storeFactory.getPersistentStore(ResourceType.PERMISSION).delete(permission.getId());
            }

            return Response.ok().build();
        } catch (StorageException | ElementNotFoundException | IOException e) {
            String msg = String.format("could not update share permissions");
            LOGGER.error(msg, e);
            return Response.serverError().entity(toMap(msg, e)).build();
        }
    }

    /**
     * Checks run in a fixed order: missing resourceId, then the resource and its ownership, then
     * an empty permission list, then each principal. The first failure is returned.
     */
    protected Response validateShareDetails(ResourceType rType, QuickResource<BaseModel> quickResource,
            Share shareDetails) {
        String resourceId = shareDetails.getResourceId();
        if (resourceId == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity(toMap("Missing ResourceId", null)).build();
        }

        // false makes a non-owner a 400 rather than a 403, because the resource id came from the
        // request body.
        Response response = validateResource(rType, resourceId, quickResource, false);
        if (response.getStatus() != Response.Status.OK.getStatusCode()) {
            return response;
        }

        if (shareDetails.getPermissions().isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(toMap("Nothing to share", null)).build();
        }

        for (Share.SharePermission sharePermission : shareDetails.getPermissions()) {
            // A null principal or one made only of whitespace is rejected. The principal is then
            // stored as given, not trimmed.
            if (sharePermission.getPrincipal() == null || sharePermission.getPrincipal().trim().length() == 0) {
                return Response.status(Response.Status.BAD_REQUEST).entity(toMap("Invalid principal", null)).build();
            } else if (sharePermission.getPrincipal().equals(IdentityFactory.getIdentity(getSubject()).getId())) {
                return Response.status(Response.Status.BAD_REQUEST).entity(toMap("cannot share with self", null))
                        .build();
            }
        }

        // This is the 200 response from validateResource, holding the loaded resource, which
        // callers check only by status.
        return response;
    }

    protected Response validateResource(ResourceType rType, String resourceId,
            QuickResource<BaseModel> quickResource, boolean treatAsForbidden) {
        // Loading the resource first means a bad id gets the loader's own error response before
        // ownership is checked.
        Response response = quickResource.get(resourceId);
        // Ownership is checked only on a successful load, so the entity can be cast to BaseModel.
        if (response.getStatus() == Response.Status.OK.getStatusCode()
                && !metaDataService.isOwnedBy(getSubject(), rType, (BaseModel) response.getEntity())) {
            if (treatAsForbidden) {
                response = Response.status(Response.Status.FORBIDDEN).entity(toMap("Not a owner", null)).build();
            } else {
                response = Response.status(Response.Status.BAD_REQUEST).entity(toMap("Not a owner", null)).build();
            }
        }

        return response;
    }

    /**
     * Finds the records that make up the caller's share on one resource: author and resource must
     * match, and the caller's own principal is excluded. The returned iterator holds store
     * resources, so callers close it, and each caller here uses try-with-resources.
     */
    protected CloseableIterator<Permission> getSharePermissions(Identity identity, ResourceType resourceType,
            String resourceId) throws StorageException {
        SearchQuery searchQuery = new SearchQuery();
        searchQuery.addCondition("author", SearchCondition.OPERATOR.EQUAL_TO, identity.getId());
        searchQuery.addCondition("resourceType", SearchCondition.OPERATOR.EQUAL_TO, resourceType);
        searchQuery.addCondition("resourceId", SearchCondition.OPERATOR.EQUAL_TO, resourceId);
        // Records naming the caller as principal are never part of a share, even if the caller
        // authored them.
        searchQuery.addCondition("principal", SearchCondition.OPERATOR.NOT_EQUAL_TO, identity.getId());

        return storeFactory.getPersistentStore(ResourceType.PERMISSION).load(searchQuery);
    }

    /**
     * Loads resources of a given type through BaseModelResource's get logic, so ShareResource can
     * fetch and validate the resource being shared.
     */
    private class QuickResource<T extends BaseModel> extends BaseModelResource<T> {

        protected QuickResource(Logger logger, ResourceType type) {
            super(logger, type);
            // Copies the outer resource's metadata service so the inherited lookup runs with the
            // same service this class uses for ownership checks.
            metaDataService = ShareResource.this.metaDataService;
        }

        /**
         * The override is declared inside ShareResource's package, which makes the protected get
         * callable from ShareResource's methods.
         */
        @Override
        protected Response get(String id) {
            return super.get(id);
        }

    }

}
