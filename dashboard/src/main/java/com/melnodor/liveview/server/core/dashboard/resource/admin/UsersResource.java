package com.melnodor.liveview.server.core.dashboard.resource.admin;

import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.models.BaseMetaData;
import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.Permission;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.models.User;
import com.melnodor.liveview.server.core.dashboard.resource.BaseResource;
import com.melnodor.liveview.server.core.dashboard.service.MetaDataException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * <p>
 * Jersey HTTP Resource handling {@link User}
 * operations:
 * <ul>
 * <li>get all users including their privileges. (admin/users GET)</li>
 * <li>get those users that contain personalizations. (admin/users?personalizations GET)</li>
 * <li>get those users that contain creations. (admin/users?creations GET)</li>
 * <li>get all priviledged users. (admin/users?priviledged GET)</li>
 * </ul>
 * </p>
 */
@Component
@Path("admin/users")
public class UsersResource extends BaseResource{

	private static final Logger LOGGER = LoggerFactory.getLogger(UsersResource.class);
	
	protected UsersResource() {
		super(LOGGER);
	}
	
	@GET
	@Produces("application/json")
	public Response getAll(@QueryParam("priviledged") String hasPriviledged, @QueryParam("personalizations") String hasPersonalizations, @QueryParam("creations") String hasCreations){
		try{
			// An absent parameter stays null, which means "don't filter". Any value other than
			// "true" (case-insensitive) parses as false, so "?priviledged" alone filters for
			// non-privileged users.
			Boolean hasPriviledgedFlag = hasPriviledged == null ? null : Boolean.parseBoolean(hasPriviledged);
			Boolean hasPersonalizationsFlag = hasPersonalizations == null ? null : Boolean.parseBoolean(hasPersonalizations);
			Boolean hasCreationsFlag = hasCreations == null ? null : Boolean.parseBoolean(hasCreations);
			Collection<User> users = getAllUsers();
			//if none, return 204
			if(users.isEmpty()){
				return Response.ok().build();
			}else{//convert it to an array of user and return it
				//Filter according the query parameters as they are present
				List<User> filteredUsers = new LinkedList<User>();
				for(User user : users){
					//get by priviledge
					if(hasPriviledgedFlag != null){
						// When priviledged is given, it alone decides the match and the creations
						// and personalizations flags are ignored. Each user is visited once, so no
						// duplicates arise.
						if(hasPriviledgedFlag == user.isPrivileged()){
							//add a user evenif it is already present in the list
							filteredUsers.add(user);
						}
					}else{//no priviledges specified
						//no creations and no personalizations
						if(hasCreationsFlag == null && hasPersonalizationsFlag == null){
							filteredUsers.add(user);
						}else if(hasCreationsFlag != null && hasPersonalizationsFlag == null){//has creations
							// Users whose flag is null, as privileged users are, never match a
							// creations filter.
							if(user.isHasCreations() != null && user.isHasCreations() == hasCreationsFlag){
								filteredUsers.add(user);
							}
						}else if(hasCreationsFlag == null && hasPersonalizationsFlag != null){//has personalizations
							// As with creations, a null personalizations flag never matches.
							if(user.isHasPersonalizations() != null && user.isHasPersonalizations() == hasPersonalizationsFlag){
								filteredUsers.add(user);
							}
						}else{//has both creations and  personalizations are not null
							// With both filters given, a user must match both of them.
							if(user.isHasCreations() != null && user.isHasCreations() == hasCreationsFlag 
									&& user.isHasPersonalizations() != null && user.isHasPersonalizations() == hasPersonalizationsFlag){
								filteredUsers.add(user);
							}
						}
					}
				}
				// No matches is answered the same way as no users at all: OK without an entity
				// rather than an empty array.
				if(filteredUsers.isEmpty()){
					return Response.ok().build();
				}else{
					return Response.ok(filteredUsers.toArray(new User[filteredUsers.size()])).build();
				}
			}
		}catch(MetaDataException | IOException e){
			String msg = "could not get all user(s)";
			logger.error(msg, e);
			// The error body is built from the message and the exception. Both checked exceptions
			// share this path.
			return Response.serverError().entity(toMap(msg, e)).build();
		}
	}
	
    /**
     * <p>
     * Get all Users derived from the stored permissions.
     * </p>
     * 
     * @return {@link Collection} of {@link User} objects.
     * @throws MetaDataException
     * @throws IOException
     */
    private Collection<User> getAllUsers()
            throws MetaDataException, IOException {
        // Keyed by principal, so all permissions of one principal merge into a single User.
        HashMap<String, User> users = new HashMap<String, User>();
        // The iterator is closed even if loadById throws partway through.
        try (CloseableIterator<Permission> permissions = metaDataService.loadAll(getSubject(), ResourceType.PERMISSION)) {
            while (permissions.hasNext()) {
                final Permission permission = permissions.next();
                final String principal = permission.getPrincipal();
                User user = users.get(principal);
                if (user == null) {
                    user = new User();
                    users.put(principal, user);
                }
                user.setName(principal);
                user.setDisplayName(principal);
                // A principal is privileged once any of its permissions gives ANY permission on
                // the ANY resource type.
                user.setPrivileged(user.isPrivileged() || (Permissions.ANY.isAllowed(permission.getValue()) &&
                        ResourceType.ANY.compareTo(permission.getResourceType()) == 0));
                if (user.isPrivileged()) {
                    // Privileged users carry null flags, which the creations and personalizations
                    // filters in getAll never match.
                    user.setHasCreations(null);
                    user.setHasPersonalizations(null);
                } else {
                    // Permissions on ANY_RESOURCE_ID name no single model, so no lookup is made
                    // and the flags stay untouched.
                    if (permission.getResourceId().compareTo(Permission.ANY_RESOURCE_ID) != 0) {
                        BaseModel model = metaDataService.loadById(getSubject(), permission.getResourceType(),
                                permission.getResourceId());
                        // The flags become FALSE once a specific-resource permission is seen.
                        // Later checks can only raise them to true.
                        if (user.isHasCreations() == null) {
                            user.setHasCreations(Boolean.FALSE);
                        }
                        if (user.isHasPersonalizations() == null) {
                            user.setHasPersonalizations(Boolean.FALSE);
                        }
	                    // A model with an original element id counts as a personalization, not a
	                    // creation.
	                    if (model instanceof BaseMetaData && ((BaseMetaData) model).getOgElemId() != null) {
	                        // We must be looking at a personalized element.
	                        user.setHasPersonalizations(true);
	                    } else if (model != null){
	                        // A creation needs the principal to be the model's author and the
	                        // permission to allow ANY.
	                        boolean userCreatedModel = principal.equals(model.getAuthor()) &&
	                                Permissions.ANY.isAllowed(permission.getValue());
	                        // Once true, hasCreations is never reset to false by a later
	                        // permission.
	                        if (!user.isHasCreations() && userCreatedModel) {
	                            user.setHasCreations(userCreatedModel);
	                        }
	                    }
	                }
	            }
            }
        }
        // The order of the returned users follows the HashMap and is unspecified.
        return new LinkedList<User>(users.values());
    }
}
