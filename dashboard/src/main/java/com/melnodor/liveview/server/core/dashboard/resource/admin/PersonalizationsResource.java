/*
 * Serves an admin GET that gathers the IndividualPersonalization records of one principal and
 * folds them into a single Personalizations object. getAllPersonalizations builds a SearchQuery
 * with one equality condition on principal, runs it through the inherited getAll, and hands the
 * resulting array to convertToSinglePersonalization only when the response is OK and carries an
 * entity. That helper records each entry as an override when it names an overriding id, and as a
 * delete when it does not.
 */
package com.melnodor.liveview.server.core.dashboard.resource.admin;

import com.melnodor.liveview.server.core.dashboard.models.IndividualPersonalization;
import com.melnodor.liveview.server.core.dashboard.models.Personalizations;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.resource.BaseModelResource;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * <p>
 * Jersey HTTP Resource handling {@link IndividualPersonalization}
 * operations:
 * <ul>
 * <li>get all User's personalizations. (admin/personalizations/{principal} GET)</li>
 * </ul>
 * </p>
 */
@Component
@Path("admin/personalizations/{principal}")
public class PersonalizationsResource extends BaseModelResource<IndividualPersonalization>{
	
	private static final Logger LOGGER = LoggerFactory.getLogger(PersonalizationsResource.class);
	
	public PersonalizationsResource(){
		super(LOGGER, ResourceType.PERSONALIZATIONS);
	}
	
	@GET
	@Produces("application/json")
	public Response getAllPersonalizations(@PathParam("principal") String principal){
		SearchQuery query = new SearchQuery();
		// This is the only condition added, so the query filters solely on the principal taken
		// from the path segment.
		query.addCondition("principal", SearchCondition.OPERATOR.EQUAL_TO, principal);
		Response response = getAll(query);
		// Error statuses, and an OK response with no entity, go back exactly as getAll produced
		// them; the cast below relies on the entity being an IndividualPersonalization array.
		if(response.getStatus() == Response.Status.OK.getStatusCode() && response.getEntity() != null){
			IndividualPersonalization[] individualPersonalizations =  (IndividualPersonalization[])response.getEntity();
			return Response.ok(convertToSinglePersonalization(individualPersonalizations)).build();
		}else{
			return response;
		}		
	}

	//Convert all personnalizations of a simple user to a single personnalization with overriding and deleting json structures
	private Personalizations convertToSinglePersonalization(IndividualPersonalization[] individualPersonalizations) {
		Personalizations personalizations = new Personalizations();
		for(IndividualPersonalization individualPersonalization : individualPersonalizations){
			// The author is overwritten on every pass, so the merged object carries the author of
			// the last element; with an empty array it is never set.
			personalizations.setAuthor(individualPersonalization.getAuthor());
			// An entry with an overriding id maps its resource type and id to that replacement; an
			// entry whose overriding id is null becomes a delete of that resource.
			if(individualPersonalization.getOverridingId() != null){
				personalizations.addOverride(individualPersonalization.getResourceType(), individualPersonalization.getResourceId(), individualPersonalization.getOverridingId());
			}else if(individualPersonalization.getOverridingId() == null){				
				personalizations.addDelete(individualPersonalization.getResourceType(), individualPersonalization.getResourceId());
			}
		}
		return personalizations;
	}

}
