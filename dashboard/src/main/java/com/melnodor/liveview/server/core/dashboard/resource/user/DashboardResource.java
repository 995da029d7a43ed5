/*
 * Maps the dashboards REST paths onto the generic operations of PsuedoChildrenResource, typed to
 * Dashboard, and adds a default endpoint and a search endpoint. Most handlers forward their
 * arguments unchanged to the inherited method. getDefault loads all dashboards through getAll,
 * sorts them by created date and returns the first. search delegates to a SearchResource limited
 * to the DASHBOARD type.
 */
package com.melnodor.liveview.server.core.dashboard.resource.user;

import com.melnodor.liveview.server.core.dashboard.models.BaseModelComparator;
import com.melnodor.liveview.server.core.dashboard.models.Dashboard;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.resource.PsuedoChildrenResource;

import java.util.Arrays;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/*
 * This resource Provides API to handle {@link Dashboard} operations like
 * create, update, delete and get dashboards.
 * 
 * This implementation inherits from {@link PsuedoChildrenResource}.
 * 
 */
@Component
@Path("dashboards")
public class DashboardResource extends PsuedoChildrenResource<Dashboard> {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(DashboardResource.class);
	
	public DashboardResource() {
		super(LOGGER, ResourceType.DASHBOARD);
	}
	
	@POST
	@Consumes("application/json")
	@Produces("application/json")
	@Override
	public Response create(@Context UriInfo uriInfo, Dashboard dashboard) {
		return super.create(uriInfo, dashboard);
	}

	/**
	 * The literal segment all is matched ahead of the {id} template, so it is never read as a
	 * dashboard id.
	 */
	@GET
	@Path("all")
	@Produces("application/json")
	public Response getAll() {
		// A null query is passed, so no search conditions are added here.
		return super.getAll(null);
	}
	
	@GET
	@Path("{id}")
	@Produces("application/json")
	@Override
	public Response get(@PathParam("id") String id) {
		return super.get(id);
	}
	
	/**
	 * The literal segment default also wins over the {id} template, so GET dashboards/default
	 * always reaches this method.
	 */
	@GET
	@Path("default")
	@Produces("application/json")
	public Response getDefault() {
		// Reuses the inherited getAll with no query and passes any non-OK status back to the
		// caller unchanged.
		Response response = getAll(null);
		if (response.getStatus() != Response.Status.OK.getStatusCode()){
			return response;
		}
		
		// The cast relies on getAll placing a Dashboard array in the entity of an OK response.
		Dashboard[] dashboards = (Dashboard[])response.getEntity();
		// An OK response with a null or empty array yields 404 rather than an empty body, so
		// callers can tell that no default exists.
		if (dashboards == null || dashboards.length == 0){
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		
		// Sorts the array in place by the createdDate field, so the dashboard returned is
		// whichever one BaseModelComparator orders first for that field.
		Arrays.sort(dashboards, new BaseModelComparator(BaseModelComparator.FIELD.createdDate));
		
		return Response.ok(dashboards[0]).build();
	}

	@PUT
	@Path("{id}")
	@Consumes("application/json")
	@Produces("application/json")
	@Override
	public Response update(@PathParam("id") String id, Dashboard dashboard) {
		return super.update(id, dashboard);
	}

	@DELETE
	@Path("{id}")
	@Override
	public Response delete(@PathParam("id") String id) {
		return super.delete(id);
	}
	
	/**
	 * DELETE on the personalization subpath calls the inherited reset and is separate from the
	 * plain DELETE on {id}.
	 */
	@DELETE
	@Path("{id}/personalization")
	@Override
	public Response reset(@PathParam("id") String id) {
		return super.reset(id);
	}
	
	@GET
	@Path("{id}/original")
	@Produces("application/json")
	@Override
	public Response getOriginal(@PathParam("id") String id) {
		return super.getOriginal(id);
	}
	
	/**
	 * Handles the bare dashboards collection. Start and limit default to 0 and 10 when absent, and
	 * a missing shareInfo reads as false.
	 */
	@GET
	@Produces("application/json")
	public Response search(@QueryParam("q") String keywords, 
	   					   @QueryParam("owned") String owned,
	           			   @QueryParam("shared") String shared,
	           			   @QueryParam("shareInfo") boolean includeShareInfo,
	   					   @DefaultValue("0") @QueryParam("start") int start,  
	   					   @DefaultValue("10") @QueryParam("limit") int limit){
		//search dashboards
		SearchResource searchResource = new SearchResource(logger, storeFactory, metaDataService);
		// A new SearchResource is created on each call from the inherited logger, store factory
		// and metadata service, and it is restricted to DASHBOARD results.
		return searchResource.search(keywords, ResourceType.DASHBOARD, owned, shared, includeShareInfo, start, limit);		
	}
}
