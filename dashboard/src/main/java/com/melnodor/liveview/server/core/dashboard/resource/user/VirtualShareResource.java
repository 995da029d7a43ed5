/*
 * Serves reading and replacing the share permissions a caller has granted on resources of one
 * shareable type, with the type taken from the path segment after "shares". Each public endpoint
 * turns that segment into a ResourceType and answers 404 for an unknown or unshareable type before
 * handing off to a protected overload. Single-resource reads and updates first load the resource
 * through the inner QuickResource and require the caller to own it. Share listings come from one
 * author-scoped permission query, and an update compares the requested permissions with the stored
 * ones, writes the difference as one PERMISSION batch, then reads the stored set back for the
 * response.
 */
package com.melnodor.liveview.server.core.dashboard.resource.user;

import com.melnodor.liveview.server.core.dashboard.authz.LiveViewWebPermission;
import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.Permission;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType.FEATURE;
import com.melnodor.liveview.server.core.dashboard.models.Share;
import com.melnodor.liveview.server.core.dashboard.models.Share.SharePermission;
import com.melnodor.liveview.server.core.dashboard.resource.BaseModelResource;
import com.melnodor.liveview.server.core.dashboard.resource.BaseResource;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition.OPERATOR;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.security.Identity;
import com.melnodor.liveview.server.core.dashboard.security.IdentityFactory;
import com.melnodor.liveview.server.core.dashboard.service.MetaDataService;
import com.melnodor.liveview.server.core.dashboard.service.SingletonPrincipalHelper;
import com.melnodor.liveview.server.core.dashboard.service.SingletonPrincipalHelper.PRINCIPAL_STATUS;
import com.melnodor.liveview.server.core.dashboard.storage.Batch;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactory;
import com.melnodor.liveview.server.core.dashboard.storage.StaleElementException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Path("shares/{resourceType}")
public class VirtualShareResource extends BaseResource {
	public VirtualShareResource() {
		super(LoggerFactory.getLogger(VirtualShareResource.class));
	}

	public VirtualShareResource(PersistentStoreFactory storeFactory, MetaDataService metaDataService) {
		super(LoggerFactory.getLogger(VirtualShareResource.class), storeFactory, metaDataService);
	}

	/**
	 * Lists every grant the caller has authored for the type; no resource is loaded, because the
	 * query is already limited to the caller's own grants.
	 */
	@GET
	@Produces("application/json")
	public Response getShares(@PathParam("resourceType") String resourceType) {
		// The last character of the segment is dropped before parsing, so a plural path such as
		// shares/dashboards is parsed as dashboard.
		ResourceType rType = ResourceType.parse(resourceType.substring(0, resourceType.length() - 1), true);
		if (rType == null) {
			return Response.status(Status.NOT_FOUND).entity(toMap("Unknown ResourceType[" + resourceType + "]", null)).build();
		}

		// A known type without the SHAREABLE feature gets the same 404 status as an unknown one;
		// only the message differs.
		if (!rType.supports(FEATURE.SHAREABLE)) {
			return Response.status(Status.NOT_FOUND).entity(toMap("Unshareable ResourceType[" + resourceType + "]", null)).build();
		}
		return getShares(rType);
	}

	@GET
	@Produces("application/json")
	@Path("{resourceId}")
	public Response getShare(@PathParam("resourceType") String resourceType, @PathParam("resourceId") String resourceId) {
		ResourceType rType = ResourceType.parse(resourceType.substring(0, resourceType.length() - 1), true);
		if (rType == null) {
			return Response.status(Status.NOT_FOUND).entity(toMap("Unknown ResourceType[" + resourceType + "]", null)).build();
		}
		if (!rType.supports(FEATURE.SHAREABLE)) {
			return Response.status(Status.NOT_FOUND).entity(toMap("Unshareable ResourceType[" + resourceType + "]", null)).build();
		}
		return getShare(rType, resourceId);
	}

	/**
	 * Any non-200 response from validateResource, such as a missing resource or a 403 for a
	 * non-owner, is returned to the client unchanged.
	 */
	protected Response getShare(ResourceType rType, String resourceId) {
		QuickResource quickResource = new QuickResource(logger, rType);
		Response response = validateResource(getSubject(), rType, resourceId, quickResource);
		if (response.getStatus() != Status.OK.getStatusCode()) {
			return response;
		}

		Identity identity = IdentityFactory.getIdentity(getSubject());
		try {
			Map<String, Permission> permissionsByPrincipal = getSharePermissionByPrincipal(identity, rType, resourceId);
			// The TreeSet orders permissions by SharePermission's natural ordering, so the
			// response does not depend on HashMap iteration order.
			TreeSet<SharePermission> sharePermissions = new TreeSet<>();
			for (Permission permission : permissionsByPrincipal.values()) {
				SharePermission sharePermission = new SharePermission();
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
			logger.error(msg, e);
			return Response.serverError().entity(toMap(msg, e)).build();
		}
	}

	/**
	 * Builds one Share per resource id from the caller's grants across all resources of the type;
	 * with no grants the response is an empty array rather than 404.
	 */
	protected Response getShares(ResourceType rType) {
		Identity identity = IdentityFactory.getIdentity(getSubject());
		try {
			Map<String, Permission> permissionsByPrincipal = getSharePermissionByPrincipal(identity, rType, null);
			Map<String, Share> shareDtlsByResourceId = new HashMap<>();
			for (Permission permission : permissionsByPrincipal.values()) {
				// The Share for a resource is created when its first grant is seen, and later
				// grants for the same id join it. Example: grants r1/alice, r1/bob and r2/alice
				// give two Shares, r1 with two permissions and r2 with one.
				Share share = shareDtlsByResourceId.computeIfAbsent(permission.getResourceId(), key -> new Share());
				share.setResourceId(permission.getResourceId());

				Set<SharePermission> sharePermissions = share.getPermissions();
				if (sharePermissions == null) {
					sharePermissions = new TreeSet<>();
					share.setPermissions(sharePermissions);
				}

				SharePermission sharePermission = new SharePermission();
				sharePermission.setPrincipal(permission.getPrincipal());
				sharePermission.setValue(permission.getValue());
				sharePermissions.add(sharePermission);
			}
			// Shares are returned in HashMap order, so resources arrive in no defined order.
			return Response.ok(shareDtlsByResourceId.values().toArray(new Share[shareDtlsByResourceId.size()])).build();
		} catch (StorageException | IOException e) {
			String msg = String.format("could not read share permissions");
			logger.error(msg, e);
			return Response.serverError().entity(toMap(msg, e)).build();
		}
	}

	/**
	 * Treats the body as the complete new set of grants on the resource, so any principal left out
	 * of it loses its grant.
	 */
	@PUT
	@Consumes("application/json")
	@Produces("application/json")
	@Path("{resourceId}")
	public Response updateShare(@PathParam("resourceType") String resourceType, @PathParam("resourceId") String resourceId, Share shareDetails) {
		ResourceType rType = ResourceType.parse(resourceType.substring(0, resourceType.length() - 1), true);
		if (rType == null) {
			return Response.status(Status.NOT_FOUND).entity(toMap("Unknown ResourceType[" + resourceType + "]", null)).build();
		}
		if (!rType.supports(FEATURE.SHAREABLE)) {
			return Response.status(Status.NOT_FOUND).entity(toMap("Unshareable ResourceType[" + resourceType + "]", null)).build();
		}
		return updateShare(rType, resourceId, shareDetails);
	}

	/**
	 * Checks run in order: ownership, body validity, then existing access of each new principal.
	 * Nothing is written unless all of them pass.
	 */
	protected Response updateShare(ResourceType rType, String resourceId, Share shareDetails) {
		Response response = validateResource(getSubject(), rType, resourceId, new QuickResource(logger, rType));
		if (response.getStatus() != Status.OK.getStatusCode()) {
			return response;
		}

		response = validateShareDetails(IdentityFactory.getIdentity(getSubject()), rType, resourceId, shareDetails);
		if (response != null) {
			return response;
		}

		Identity identity = IdentityFactory.getIdentity(getSubject());
		Batch batch = new Batch(ResourceType.PERMISSION);
		try {
			Map<String, Permission> permissionsByPrincipal = getSharePermissionByPrincipal(identity, rType, resourceId);
			// A principal this caller already shares with can already hold the permission through
			// that grant, so isPermitted could succeed and wrongly block a simple change of value.
			for (SharePermission sharePermission : shareDetails.getPermissions()) {
				if (permissionsByPrincipal.containsKey(sharePermission.getPrincipal())) {
					// principals already shared with need no check
				} else {
					// The first principal that fails ends the request before any batch entry is
					// processed.
					response = verifySharePermissions(rType, resourceId, sharePermission);
					if (response != null) {
						return response;
					}
				}
			}

			// Example: stored alice=read and bob=write, body alice=write and carol=read. Alice is
			// updated, carol is created, and bob, left in the map, is deleted below.
			for (SharePermission sharePermission : shareDetails.getPermissions()) {
				Permission existingPermission = permissionsByPrincipal.get(sharePermission.getPrincipal());
				if (existingPermission != null) {
					// An unchanged value adds nothing to the batch, so that stored record is left
					// untouched.
					if (!existingPermission.getValue().equals(sharePermission.getValue())) {
						existingPermission.setValue(sharePermission.getValue());
						batch.addUpdate(existingPermission);
					}
					// Removing matched principals leaves in the map only the grants missing from
					// the body.
					permissionsByPrincipal.remove(sharePermission.getPrincipal());
				} else {
					Permission permission = new Permission();
					// The caller is recorded as author, which is what makes the new grant visible
					// to the author-scoped reads in this class.
					permission.setCreatedDate(System.currentTimeMillis());
					permission.setModifiedDate(permission.getCreatedDate());
					permission.setAuthor(identity.getId());
					permission.setPrincipal(sharePermission.getPrincipal());
					permission.setResourceType(rType);
					// The body's id equals the path id here, because validateShareDetails rejects
					// a mismatch.
					permission.setResourceId(shareDetails.getResourceId());
					permission.setValue(sharePermission.getValue());
					batch.addCreation(permission);
				}
			}

			for (Permission unwantedPermission : permissionsByPrincipal.values()) {
				batch.addDelete(unwantedPermission);
			}

			// When the body matches the stored set exactly, the batch is empty and the store is
			// not called.
			if (!batch.isEmpty()) {
				batch = storeFactory.getPersistentStore(ResourceType.PERMISSION).process(batch);
			}
			// Reading back after the write makes the response show what the store now holds rather
			// than echoing the request.
			permissionsByPrincipal = getSharePermissionByPrincipal(identity, rType, resourceId);
			TreeSet<SharePermission> sharePermissions = new TreeSet<>();
			for (Permission permission : permissionsByPrincipal.values()) {
				SharePermission sharePermission = new SharePermission();
				sharePermission.setPrincipal(permission.getPrincipal());
				sharePermission.setValue(permission.getValue());
				sharePermissions.add(sharePermission);
			}
			shareDetails.setPermissions(sharePermissions);
			return Response.ok(shareDetails).build();
		} catch (StorageException | ElementNotFoundException | IOException e) {
			String msg = String.format("could not update share permissions");
			logger.error(msg, e);
			return Response.serverError().entity(toMap(msg, e)).build();
		} catch (StaleElementException e) {
			String msg = String.format("could not update share permissions");
			logger.error(msg, e);
			return Response.status(Status.CONFLICT).entity(toMap(msg, e)).build();
		}
	}

	/**
	 * Returns null when the body is acceptable. Otherwise it returns a 400 naming the first
	 * problem found, or a 500 if the principal lookup fails.
	 */
	protected Response validateShareDetails(Identity identity, ResourceType rType, String resourceId, Share shareDetails) {
		try {
			if (shareDetails.getResourceId() == null) {
				return Response.status(Status.BAD_REQUEST).entity(toMap("Missing ResourceId", null)).build();
			}

			if (!resourceId.equals(shareDetails.getResourceId())) {
				return Response.status(Status.BAD_REQUEST).entity(toMap("Mismatch ResourceId", null)).build();
			}

			HashSet<SharePermission> dupCheck = new HashSet<>();
			for (SharePermission sharePermission : shareDetails.getPermissions()) {
				// A principal that is only whitespace counts as missing.
				if (sharePermission.getPrincipal() == null || sharePermission.getPrincipal().trim().length() == 0) {
					return Response.status(Status.BAD_REQUEST).entity(toMap("Invalid principal", null)).build();
				} else if (sharePermission.getPrincipal().equals(identity.getId())) {
					return Response.status(Status.BAD_REQUEST).entity(toMap("cannot share with self", null)).build();
				} else if (isPrivilegedPrincipal(sharePermission.getPrincipal())) {
					return Response.status(Status.BAD_REQUEST).entity(toMap("Cannot share with privileged user[" + sharePermission.getPrincipal() + "]", null)).build();
				} else if (sharePermission.getValue() == null) {
					return Response.status(Status.BAD_REQUEST).entity(toMap("Incomplete share permission", null)).build();
				}
				dupCheck.add(sharePermission);
			}

			// The set collapses entries that SharePermission's equality treats as the same. A size
			// smaller than the list therefore signals a repeated entry.
			if (dupCheck.size() != shareDetails.getPermissions().size()) {
				return Response.status(Status.BAD_REQUEST).entity(toMap("duplicate share permissions found", null)).build();
			}
		} catch (IOException | StorageException e) {
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(toMap(e.getMessage(), e)).build();
		}
		return null;
	}

	/**
	 * A principal counts as privileged when the helper reports MATCHES for Permissions.ANY.
	 * Comparing enum constants with compareTo equal to zero is the same as testing them for
	 * equality.
	 */
	private boolean isPrivilegedPrincipal(String principal) throws IOException, StorageException {
		PRINCIPAL_STATUS status = SingletonPrincipalHelper.getPrincipalStatus(storeFactory, principal, Permissions.ANY);
		return status.compareTo(PRINCIPAL_STATUS.MATCHES) == 0;
	}

	/**
	 * Passes through a non-200 lookup response, such as a missing resource, and turns a loaded
	 * resource the subject does not own into 403.
	 */
	protected Response validateResource(Subject subject, ResourceType rType, String resourceId, QuickResource quickResource) {
		Response response = quickResource.get(resourceId);
		if (response.getStatus() == Status.OK.getStatusCode()) {
			if (!metaDataService.isOwnedBy(subject, rType, (BaseModel) response.getEntity())) {
				response = Response.status(Status.FORBIDDEN).entity(toMap("Not a owner", null)).build();
			}
		}
		return response;
	}

	private Response verifySharePermissions(ResourceType rType, String resourceId, SharePermission sharePermission) {
		// The principal collection stands for the target principal, so the security manager checks
		// that principal's access rather than the caller's.
		PrincipalCollection principalCollection = new SimplePrincipalCollection(sharePermission.getPrincipal(), "");
		// A single share value may expand into several permissions. Holding any one of them
		// already is enough to reject the share.
		List<Permissions> deducedPermissions = Permissions.deducePermissions(sharePermission.getValue());
		for (Permissions deducedPermission : deducedPermissions) {
			if (getSecurityManager().isPermitted(principalCollection, new LiveViewWebPermission(rType, deducedPermission, resourceId))) {
				return Response.status(Status.BAD_REQUEST).entity(toMap("[" + sharePermission.getPrincipal() + "] already has permission to " + deducedPermission, null)).build();
			}
		}
		return null;
	}

	/**
	 * Only permissions authored by the caller are loaded, and ones naming the caller as principal
	 * are excluded. A null resourceId loads every resource of the type. The result is keyed by
	 * principal, or by resource id and principal when resourceId is null.
	 */
	protected Map<String, Permission> getSharePermissionByPrincipal(Identity identity, ResourceType resourceType, String resourceId) throws StorageException, IOException {
		SearchQuery searchQuery = new SearchQuery();
		searchQuery.addCondition("author", OPERATOR.EQUAL_TO, identity.getId());
		searchQuery.addCondition("resourceType", OPERATOR.EQUAL_TO, resourceType);
		// A null resourceId omits the resourceId condition, which widens the query to every
		// resource of the type.
		if (resourceId != null) {
			searchQuery.addCondition("resourceId", OPERATOR.EQUAL_TO, resourceId);
		}
		// Grants naming the caller as principal are excluded, so the caller never appears in its
		// own share list.
		searchQuery.addCondition("principal", OPERATOR.NOT_EQUAL_TO, identity.getId());
		// Try-with-resources closes the store iterator even if reading a permission throws.
		try (CloseableIterator<Permission> permissions = storeFactory.getPersistentStore(ResourceType.PERMISSION).load(searchQuery);) {
			Map<String, Permission> permissionsByPrincipal = new HashMap<>();
			while (permissions.hasNext()) {
				Permission permission = permissions.next();
				// The composite key stops one principal's grants on different resources from
				// overwriting each other when all resources are loaded.
				permissionsByPrincipal.put(resourceId == null ? permission.getResourceId() + "/" + permission.getPrincipal() : permission.getPrincipal(), permission);
			}
			return permissionsByPrincipal;
		}
	}

	/**
	 * Loads any model of the outer resource's type by id through the inherited get.
	 * validateResource uses it to reach the model for the owner check.
	 */
	private class QuickResource extends BaseModelResource<BaseModel> {

		protected QuickResource(Logger logger, ResourceType type) {
			super(logger, type);
			// Copies the outer resource's metadata service so lookups through this helper use the
			// same service as the enclosing resource.
			this.metaDataService = VirtualShareResource.this.metaDataService;
		}

		@Override
		protected Response get(String id) {
			return super.get(id);
		}

	}

}
