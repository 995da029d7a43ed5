/*
 * Serves the linkages of one page over JSON, storing each as a PageSpecificLinkage that carries
 * the page id and handing clients a plain Linkage built by ModelUtils. Each request that carries
 * or returns a linkage runs it through LinkageMetaInfo. LinkageMetaInfo loads the page and both
 * cards, rejects cards absent from the page, and derives a name and a tag string from the three
 * names. sync then writes those derived values onto the model: on create and update they go out
 * with that same write, and when a stored linkage is read they are saved with a separate update.
 * Storage and search come from the inherited base resource.
 */
package com.melnodor.liveview.server.core.dashboard.resource.user;

import com.melnodor.liveview.server.core.dashboard.authz.LiveViewWebPermission;
import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.Card;
import com.melnodor.liveview.server.core.dashboard.models.Linkage;
import com.melnodor.liveview.server.core.dashboard.models.ModelUtils;
import com.melnodor.liveview.server.core.dashboard.models.Page;
import com.melnodor.liveview.server.core.dashboard.models.PageSpecificLinkage;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.resource.PsuedoChildrenResource;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.service.MetaDataException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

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
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring bean and JAX-RS resource; each handler that needs the page named in the path checks it
 * itself.
 */
@Component
@Path("pages/{pageid}/linkages")
public class LinkageResource extends PsuedoChildrenResource<PageSpecificLinkage> {
    private static final Logger LOGGER = LoggerFactory.getLogger(LinkageResource.class);

    /**
     * Default constructor
     */
    public LinkageResource() {
        // Passes the logger and the LINKAGE type to the base resource.
        super(LOGGER, ResourceType.LINKAGE);
    }

    /**
     * Validation runs before storage, and the name and tags are set on the uncommitted model, so
     * the first stored copy already carries them.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response create(@Context UriInfo uriInfo, @PathParam("pageid") String pageId, Linkage linkage) {
        // An unreadable page, a missing card or a card outside the page ends the request with that
        // error response before anything is written.
        LinkageMetaInfo linkageMetaInfo = new LinkageMetaInfo(pageId, linkage);
        if (linkageMetaInfo.errorResponse != null)
            return linkageMetaInfo.errorResponse;
        
        Response response = super.create(uriInfo, linkageMetaInfo
            .sync(getSubject(), ModelUtils.createPageSpecificLinkage(pageId, linkage), false));
        
        // Only a 201 carries a stored entity; fromResponse keeps the status and headers while the
        // body is swapped for the client model.
        if (response.getStatus() == Response.Status.CREATED.getStatusCode()) {
            PageSpecificLinkage entity = (PageSpecificLinkage) response.getEntity();
            response = Response.fromResponse(response).entity(ModelUtils.createLinkage(entity)).build();
        }
        
        return response;
    }

    /**
     * Lists the page's linkages. A non-blank cardId takes precedence, and the source and target
     * filters are then ignored. Blank or whitespace-only parameters count as absent.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAll(@PathParam("pageid") String pageId,
                           @QueryParam("sourcecardid") @DefaultValue("") String sourceCardId,
                           @QueryParam("targetcardid") @DefaultValue("") String targetCardId,
                           @QueryParam("cardId") @DefaultValue("") String cardId) {
        Response response = getShellByType(pageId, ResourceType.PAGE);
        if (response.getStatus() != Response.Status.OK.getStatusCode())
            return response;
        
        // Search conditions are all applied together, so matching a card on either end takes two
        // queries, one per end, merged afterwards.
        if (cardId.trim().length() != 0) {
            // A set, so a linkage returned by both queries, as when a card links to itself, is
            // kept once under the model's equals; result order is therefore unspecified.
            HashSet<PageSpecificLinkage> pageSpecificLinkages = new HashSet<PageSpecificLinkage>();
            
            SearchQuery query = new SearchQuery();
            query.addCondition("pageId", SearchCondition.OPERATOR.EQUAL_TO, pageId);
            query.addCondition("sourceCardId", SearchCondition.OPERATOR.EQUAL_TO, cardId);
            response = super.getAll(query);

            // A failure of either query returns that error instead of a partial list.
            if (response.getStatus() != Response.Status.OK.getStatusCode())
                return response;
            
            if (response.getEntity() != null)
                pageSpecificLinkages.addAll(Arrays.asList((PageSpecificLinkage[]) response.getEntity()));
            
            query = new SearchQuery();
            query.addCondition("pageId", SearchCondition.OPERATOR.EQUAL_TO, pageId);
            query.addCondition("targetCardId", SearchCondition.OPERATOR.EQUAL_TO, cardId);
            response = super.getAll(query);

            if (response.getStatus() != Response.Status.OK.getStatusCode())
                return response;
                
            if (response.getEntity() != null)
                pageSpecificLinkages.addAll(Arrays.asList((PageSpecificLinkage[]) response.getEntity()));
            
            List<Linkage> linkages = new ArrayList<Linkage>(pageSpecificLinkages.size());
            for (PageSpecificLinkage pageSpecificLinkage : pageSpecificLinkages) {
                LinkageMetaInfo linkageMetaInfo = new LinkageMetaInfo(pageSpecificLinkage);
                // Linkages whose page or cards no longer validate are silently left out rather
                // than failing the whole request.
                if (linkageMetaInfo.errorResponse == null)
                    linkages.add(ModelUtils.createLinkage(linkageMetaInfo.sync(getSubject(), pageSpecificLinkage, true)));
            }
            
            // Answers 200 with an array, which is empty when nothing matched.
            response = Response.ok(linkages.toArray(new Linkage[linkages.size()])).build();
        }
        else {
            // Each non-blank filter adds a condition, so giving both source and target returns
            // only linkages between those two cards.
            SearchQuery query = new SearchQuery();
            query.addCondition("pageId", SearchCondition.OPERATOR.EQUAL_TO, pageId);
            
            if (sourceCardId.trim().length() != 0)
                query.addCondition("sourceCardId", SearchCondition.OPERATOR.EQUAL_TO, sourceCardId);
            
            if (targetCardId.trim().length() != 0)
                query.addCondition("targetCardId", SearchCondition.OPERATOR.EQUAL_TO, targetCardId);
            
            response = super.getAll(query);
            
            // A non-OK response or a null entity is passed back exactly as the base search
            // returned it.
            if (response.getStatus() == Response.Status.OK.getStatusCode() && response.getEntity() != null) {
                PageSpecificLinkage[] pageSpecificLinkages = (PageSpecificLinkage[]) response.getEntity();
                List<Linkage> linkages = new ArrayList<Linkage>(pageSpecificLinkages.length);
                for (PageSpecificLinkage pageSpecificLinkage : pageSpecificLinkages) {
                    LinkageMetaInfo linkageMetaInfo = new LinkageMetaInfo(pageSpecificLinkage);
                    if (linkageMetaInfo.errorResponse == null)
                        linkages.add(ModelUtils.createLinkage(linkageMetaInfo.sync(getSubject(), pageSpecificLinkage, true)));
                }
                
                response = Response.ok(linkages.toArray(new Linkage[linkages.size()])).build();
            }
        }
        
        return response;
    }
    
    /**
     * Unlike the list, a linkage that fails validation is still returned here, just without its
     * name and tags refreshed.
     */
    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response get(@PathParam("pageid") String pageId, @PathParam("id") String id) {
        Response response = getShellByType(pageId, ResourceType.PAGE);
        if (response.getStatus() != Response.Status.OK.getStatusCode())
            return response;
        
        response = super.get(id);
        
        if (response.getStatus() == Response.Status.OK.getStatusCode()) {
            PageSpecificLinkage pageSpecificLinkage = (PageSpecificLinkage) response.getEntity();
            
            LinkageMetaInfo linkageMetaInfo = new LinkageMetaInfo(pageSpecificLinkage);
            if (linkageMetaInfo.errorResponse == null)
                pageSpecificLinkage = linkageMetaInfo.sync(getSubject(), pageSpecificLinkage, true);
            
            // Builds a fresh response, so headers from the base response are not carried over.
            response = Response.ok(ModelUtils.createLinkage(pageSpecificLinkage)).build();
        }

        return response;
    }

    /**
     * No separate page check is needed, because LinkageMetaInfo loads the page itself and returns
     * its error.
     */
    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response update(@PathParam("pageid") String pageId, @PathParam("id") String id, Linkage linkage)
    {
        LinkageMetaInfo linkageMetaInfo = new LinkageMetaInfo(pageId, linkage);
        if (linkageMetaInfo.errorResponse != null)
            return linkageMetaInfo.errorResponse;
        
        PageSpecificLinkage pageSpecificLinkage = ModelUtils.createPageSpecificLinkage(pageId, linkage);
        // commit is false because super.update below writes the model, so a single write stores
        // both the client's change and the derived name and tags.
        pageSpecificLinkage = linkageMetaInfo.sync(getSubject(), pageSpecificLinkage, false);

        Response response = super.update(id, pageSpecificLinkage);
        
        if (response.getStatus() == Response.Status.OK.getStatusCode())
            response = Response.ok(ModelUtils.createLinkage((PageSpecificLinkage) response.getEntity())).build();
        
        return response;
    }

    /**
     * The linkage is deleted by id alone; the page check only requires the page in the path to
     * load with 200.
     */
    @DELETE
    @Path("{id}")
    public Response delete(@PathParam("pageid") String pageId, @PathParam("id") String id) {
        Response response = getShellByType(pageId, ResourceType.PAGE);
        if (response.getStatus() == Response.Status.OK.getStatusCode())
            response = super.delete(id);
        return response;
    }
    
    /**
     * Same page check as delete, then defers to the base reset for this id.
     */
    @DELETE
    @Path("{id}/personalization")
    public Response reset(@PathParam("pageid") String pageId, @PathParam("id") String id) {
        Response response = getShellByType(pageId, ResourceType.PAGE);
        if (response.getStatus() == Response.Status.OK.getStatusCode())
            response = super.reset(id);
        return response;
    }
    
    /**
     * Reads by id only, with no page check and no sync, and converts the base entity into the
     * client model.
     */
    @Override
    @GET
    @Path("{id}/original")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getOriginal(@PathParam("id") String id) {
        Response response = super.getOriginal(id);
        
        if (response.getStatus() == Response.Status.OK.getStatusCode()) {
            PageSpecificLinkage entity = (PageSpecificLinkage) response.getEntity();
            
            response = Response.fromResponse(response).entity(ModelUtils.createLinkage(entity)).build();
        }
        
        return response;
    }

    /** {@inheritDoc} */
    @Override
    protected BaseModel getBaseModelByType(ResourceType type, String id) throws UnauthorizedException, MetaDataException {
        BaseModel baseModel = super.getBaseModelByType(type, id);
        
        if (baseModel != null) {
            // Enum compareTo is zero only for LINKAGE itself, so other types pass through
            // unchanged. Linkages fetched this way get the same sync as get, which may write an
            // update.
            if (type.compareTo(ResourceType.LINKAGE) == 0) {
                PageSpecificLinkage pageSpecificLinkage = (PageSpecificLinkage) baseModel;
                
                LinkageMetaInfo linkageMetaInfo = new LinkageMetaInfo(pageSpecificLinkage);
                if (linkageMetaInfo.errorResponse == null)
                    baseModel = linkageMetaInfo.sync(getSubject(), pageSpecificLinkage, true);
            }
        }
        
        return baseModel;
    }

    /**
     * Holds the outcome of validating one linkage against its page: either errorResponse, or the
     * derived name and tags that sync applies. Callers must check errorResponse before calling
     * sync, because name and tags stay null when the page or a card cannot be loaded.
     */
    private class LinkageMetaInfo {
    	private Response errorResponse;
        private String name;
        private String tags;
        
        /**
         * Checks run in order: page, source card, target card. A later failure overwrites an
         * earlier errorResponse, so only the last error found is reported.
         */
        public LinkageMetaInfo(String pageId, Linkage linkage) {
            Response response = getByType(ResourceType.PAGE, pageId);
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
            	errorResponse = response;
            }
            else {
                Page page = (Page) response.getEntity();
                
                response = getShellByType(linkage.getSourceCardId(), ResourceType.CARD);
                if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                	errorResponse = response;
                }
                else {
                    Card sourceCard = (Card) response.getEntity();
                    // Membership is decided by the page's card id list, so a card that exists but
                    // sits on another page gives a 400.
                    if (!page.getCardIds().contains(sourceCard.getId())) {
                        String message = String.format("could not find Card[id=%s] as source card in requested page", sourceCard.getId());
                        errorResponse = Response
                            .status(Response.Status.BAD_REQUEST)
                            .entity(toMap(message, null))
                            .build();
                    }

                    response = getShellByType(linkage.getTargetCardId(), ResourceType.CARD);
                    if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                    	errorResponse = response;
                    }
                    else {
                        Card targetCard = (Card) response.getEntity();
                        
                        if (!page.getCardIds().contains(targetCard.getId())) {
                            String message = String.format("could not find Card[id=%s] as target card in requested page", targetCard.getId());
                            errorResponse = Response
                                .status(Response.Status.BAD_REQUEST)
                                .entity(toMap(message, null))
                                .build();
                        }
                        
                        // For page Sales, source Map and target Chart this yields the name
                        // Sales_Map_Chart and, below, the tags "Sales Map Chart". Both are
                        // computed even after a membership error, but callers then never use them.
                        StringBuilder buffer = new StringBuilder();
                        buffer.append(page.getName());
                        buffer.append("_");
                        buffer.append(sourceCard.getName());
                        buffer.append("_");
                        buffer.append(targetCard.getName());
                        name = buffer.toString();
                        
                        buffer = new StringBuilder();
                        buffer.append(page.getName());
                        buffer.append(" ");
                        buffer.append(sourceCard.getName());
                        buffer.append(" ");
                        buffer.append(targetCard.getName());
                        tags = buffer.toString();
                    }
                }
            }
        }
        
        /**
         * A PageSpecificLinkage is also a Linkage, so its stored page id drives the same
         * validation as a request body.
         */
        public LinkageMetaInfo(PageSpecificLinkage linkage) {
            this(linkage.getPageId(), linkage);
        }
        
        /**
         * Returns the model with the derived name and tags applied; when commit is true and a
         * write succeeded, the stored result from the update is returned instead.
         */
        public PageSpecificLinkage sync(Subject subject, PageSpecificLinkage pageSpecificLinkage, boolean commit) {
            // Only an authenticated subject without UPDATE permission on this linkage gets it back
            // untouched; every other subject goes on to the sync.
            if (subject.isAuthenticated() && !subject.isPermitted(new LiveViewWebPermission(ResourceType.LINKAGE, Permissions.UPDATE, pageSpecificLinkage.getId()))) {
                return pageSpecificLinkage;
            }
            
            // Three attempts bound the retries when a write is rejected.
            return internalSync(subject, pageSpecificLinkage, commit, 3);
        }
        
        /**
         * Recursive retry with a countdown: attempts 3, 2 and 1 may each call update, and at 0 the
         * latest model is returned unsaved.
         */
        private PageSpecificLinkage internalSync(Subject subject, PageSpecificLinkage pageSpecificLinkage, boolean commit, int attempts) {
            if (attempts == 0)
                return pageSpecificLinkage;
            
            // The comparison ignores case, so a stored name that differs only in letter case
            // causes no write.
            boolean nameIsSame = name.equalsIgnoreCase(pageSpecificLinkage.getName());
            boolean tagsAreSame = tags.equalsIgnoreCase(pageSpecificLinkage.getTags());
            
            if (!nameIsSame || !tagsAreSame) {
                if (!nameIsSame) {
                    pageSpecificLinkage.setName(name);
                }
                
                if (!tagsAreSame) {
                    pageSpecificLinkage.setTags(tags);
                }

                // This update is the two-argument one inherited by the enclosing resource, not the
                // page-scoped PUT handler above.
                if (commit) {
                    Response response = update(pageSpecificLinkage.getId(), pageSpecificLinkage);
                    if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                        PageSpecificLinkage linkToUse = pageSpecificLinkage;
                        // On a conflict the response body is taken as the current stored copy, and
                        // the next attempt reapplies name and tags to it; other failures retry
                        // with the same model.
                        if (response.getStatus() == Response.Status.CONFLICT.getStatusCode()) {
                            linkToUse = (PageSpecificLinkage) response.getEntity();
                        }
                        
                        return internalSync(subject, linkToUse, commit, attempts - 1);
                    }
                    
                    return (PageSpecificLinkage) response.getEntity();
                }
            }
            
            // Reached when nothing differed or commit is false; the model may still have been
            // changed in place.
            return pageSpecificLinkage;
        }
    }
}
