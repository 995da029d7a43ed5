/*
 * Maps the cards REST paths onto the generic operations of PsuedoChildrenResource, typed to Card:
 * create, fetch one or all, update, delete, reset a personalization and fetch the original. Each
 * handler forwards its arguments unchanged to the inherited method, so the behaviour lives in the
 * base class. Search instead builds a SearchResource limited to the CARD type.
 */
package com.melnodor.liveview.server.core.dashboard.resource.user;

import com.melnodor.liveview.server.core.dashboard.models.Card;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.resource.PsuedoChildrenResource;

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
 * This resource Provides API to handle {@link Card} operations like
 * create, update, delete and get cards.
 * 
 * This implementation inherits from {@link PsuedoChildrenResource}.
 * 
 */
@Component
@Path("cards")
public class CardResource extends PsuedoChildrenResource<Card> {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(CardResource.class);
	
	public CardResource() {
		// Supplies this class's logger and the CARD resource type to the base class.
		super(LOGGER, ResourceType.CARD);
	}
	
	@POST
	@Consumes("application/json")
	@Produces("application/json")
	@Override
	public Response create(@Context UriInfo uriInfo, Card card) {
		return super.create(uriInfo, card);
	}

	/**
	 * JAX-RS matching prefers the literal segment all over the {id} template, so GET cards/all
	 * never reaches get with an id of "all".
	 */
	@GET
	@Path("all")
	@Produces("application/json")
	public Response getAll() {
		// A null query is passed, so this resource adds no search conditions of its own.
		return super.getAll(null);
	}
	
	@GET
	@Path("{id}")
	@Produces("application/json")
	@Override
	public Response get(@PathParam("id") String id) {
		return super.get(id);
	}
	
	@PUT
	@Path("{id}")
	@Consumes("application/json")
	@Produces("application/json")
	@Override
	public Response update(@PathParam("id") String id, Card card) {
		return super.update(id, card);
	}

	@DELETE
	@Path("{id}")
	@Override
	public Response delete(@PathParam("id") String id) {
		return super.delete(id);
	}
	
	/**
	 * DELETE on the personalization subpath goes to the inherited reset, which is a different
	 * operation from the plain DELETE on {id} above.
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
	 * With no path of its own, this GET handles the bare cards collection. Start and limit default
	 * to 0 and 10, a missing shareInfo is false, and owned and shared may be null.
	 */
	@GET
	@Produces("application/json")
	public Response search(@QueryParam("q") String keywords, 
	   					   @QueryParam("owned") String owned,
	           			   @QueryParam("shared") String shared,
	           			   @QueryParam("shareInfo") boolean includeShareInfo,
	   					   @DefaultValue("0")@QueryParam("start") int start,  
	   					   @DefaultValue("10") @QueryParam("limit") int limit){
		//search cards
		SearchResource searchResource = new SearchResource(logger, storeFactory, metaDataService);
		// A fresh SearchResource is created per request from the inherited logger, store factory
		// and metadata service, scoped to CARD.
		return searchResource.search(keywords, ResourceType.CARD, owned, shared, includeShareInfo, start, limit);		
	}
}
