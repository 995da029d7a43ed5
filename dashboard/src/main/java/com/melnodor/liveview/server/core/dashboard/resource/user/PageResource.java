/*
 * Exposes pages as a JSON REST resource, mostly forwarding each call to the inherited base
 * resource so that the JAX-RS annotations live here. Two handlers add behaviour of their own: the
 * unfiltered list, and keyword search, which is handed to a SearchResource built from services the
 * base resource holds.
 */
package com.melnodor.liveview.server.core.dashboard.resource.user;

import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.ModelUtils;
import com.melnodor.liveview.server.core.dashboard.models.Page;
import com.melnodor.liveview.server.core.dashboard.models.PageSpecificLinkage;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.resource.PsuedoChildrenResource;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.service.MetaDataException;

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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.shiro.authz.UnauthorizedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Path("pages")
public class PageResource extends PsuedoChildrenResource<Page> {
    private static final Logger LOGGER = LoggerFactory.getLogger(PageResource.class);

    /**
     * Default constructor
     */
    public PageResource() {
        // Passes the logger and the PAGE type to the base resource.
        super(LOGGER, ResourceType.PAGE);
    }
    
    @Override
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response create(@Context UriInfo uriInfo, Page page) {
        return super.create(uriInfo, page);
    }

    /**
     * The literal path all takes precedence over the {id} template, so it is never read as a page
     * id.
     */
    @GET
    @Path("all")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAll() {
        SearchQuery query = new SearchQuery();
        // The only condition excludes the id "-1", so the query matches every other stored page.
        query.addCondition("id", SearchCondition.OPERATOR.NOT_EQUAL_TO, "-1");
        return super.getAll(query);
    }

    @Override
    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response get(@PathParam("id") String id) {
        return super.get(id);
    }

    @Override
    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response update(@PathParam("id") String id, Page page) {
        return super.update(id, page);
    }

    @Override
    @DELETE
    @Path("{id}")
    public Response delete(@PathParam("id") String id) {
        return super.delete(id);
    }
    
    @Override
    @DELETE
    @Path("{id}/personalization")
    public Response reset(@PathParam("id") String id) {
        return super.reset(id);
    }
    
    @Override
    @GET
    @Path("{id}/original")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getOriginal(@PathParam("id") String id) {
        return super.getOriginal(id);
    }

    /**
     * Serves GET on the bare pages path. Absent start and limit default to 0 and 10, and a missing
     * shareInfo is false. Missing q, owned or shared arrive as null and are passed on as they are.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response search(@QueryParam("q") String keywords,
                           @QueryParam("owned") String owned,
                           @QueryParam("shared") String shared,
                           @QueryParam("shareInfo") boolean includeShareInfo,
                           @QueryParam("start") @DefaultValue("0") int start,
                           @QueryParam("limit") @DefaultValue("10") int limit) {

        // A new SearchResource is made per request, sharing this resource's logger, store factory
        // and metadata service, with the type fixed to PAGE.
        SearchResource searchResource = new SearchResource(logger, storeFactory, metaDataService);
        return searchResource.search(keywords, ResourceType.PAGE, owned, shared, includeShareInfo, start, limit);
    }

    /** {@inheritDoc} */
    @Override
    protected BaseModel getBaseModelByType(ResourceType type, String id) throws UnauthorizedException, MetaDataException {
        BaseModel baseModel = super.getBaseModelByType(type, id);
        
        if (baseModel != null) {
            // A linkage loaded through this resource is returned in its client form, without the
            // name and tag refresh that the linkage resource applies.
            if (type.compareTo(ResourceType.LINKAGE) == 0) {
                baseModel = ModelUtils.createLinkage((PageSpecificLinkage) baseModel);
            }
        }
        
        return baseModel;
    }
}
