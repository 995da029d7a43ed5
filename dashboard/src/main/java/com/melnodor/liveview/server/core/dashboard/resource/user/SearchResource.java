/*
 * Answers GET search requests for cards and pages by running the keyword query through the
 * metadata service and returning one page of hits as JSON. The public endpoint checks the type
 * parameter and hands off to a package-level overload. That overload turns the optional owned and
 * shared flags into tri-state values and derives an author filter from them. It then walks every
 * result, dropping hits that the owned and shared rules exclude and looking up share details when
 * sharing matters. It counts the kept hits so that only the window from start, at most limit hits
 * long, is returned while the total still covers all of them. Parse errors give 400, and search or
 * I/O failures give 500.
 */
package com.melnodor.liveview.server.core.dashboard.resource.user;

import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.models.SearchHit;
import com.melnodor.liveview.server.core.dashboard.models.SearchHitsPage;
import com.melnodor.liveview.server.core.dashboard.models.Share;
import com.melnodor.liveview.server.core.dashboard.resource.BaseResource;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchException;
import com.melnodor.liveview.server.core.dashboard.search.SearchQueryParseException;
import com.melnodor.liveview.server.core.dashboard.security.IdentityFactory;
import com.melnodor.liveview.server.core.dashboard.service.LVWebRuntimeAttributeHelper;
import com.melnodor.liveview.server.core.dashboard.service.MetaDataException;
import com.melnodor.liveview.server.core.dashboard.service.MetaDataService;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactory;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Path("search")
public class SearchResource extends BaseResource
{
    /**
     * Tri-state for the owned and shared flags; NULL means the query parameter was absent.
     */
    private enum STATE
    {
        TRUE, FALSE, NULL
    };

    public SearchResource()
    {
        super(LoggerFactory.getLogger(SearchResource.class));
    }

    /**
     * Supplies the store factory and metadata service that search and its VirtualShareResource
     * rely on.
     */
    public SearchResource(Logger logger, PersistentStoreFactory storeFactory, MetaDataService metaDataService)
    {
        super(logger, storeFactory, metaDataService);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response search(@QueryParam("q") String keywords, @QueryParam("type") String type,
                           @QueryParam("owned") String owned, @QueryParam("shared") String shared, @QueryParam("shareInfo") boolean includeShareInfo,
                           @DefaultValue("0") @QueryParam("start") int start, @DefaultValue("10") @QueryParam("limit") int limit)
    {
        // When parse returns null, as it may for an absent type, the check passes and all types
        // are searched; CARD and PAGE are the only explicit types accepted.
        ResourceType rType = ResourceType.parse(type, true);

        if ((rType != null) && ((rType.compareTo(ResourceType.CARD) != 0) && (rType.compareTo(ResourceType.PAGE) != 0)))
        {
            return Response.status(Status.BAD_REQUEST).entity(toMap("Invalid 'type' parameter", null)).build();
        }
        return search(keywords, rType, owned, shared, includeShareInfo, start, limit);
    }

    Response search(String query, ResourceType rType, String owned, String shared, boolean includeShareInfo, int start, int limit)
    {
        STATE includeOwned = null;
        STATE includeShared = null;

        try
        {
            includeOwned = parseState(owned);
        }
        catch (IllegalArgumentException ex)
        {
            return Response.status(Status.BAD_REQUEST).entity(toMap("Invalid 'owned' parameter", null)).build();
        }

        try
        {
            includeShared = parseState(shared);
        }
        catch (IllegalArgumentException ex)
        {
            return Response.status(Status.BAD_REQUEST).entity(toMap("Invalid 'shared' parameter", null)).build();
        }

        // owned=false together with shared=false excludes everything, so an empty page is returned
        // without searching.
        if ((includeShared == STATE.FALSE) && (includeOwned == STATE.FALSE))
        {
            return Response.ok(new SearchHitsPage()).build();
        }

        query = adjustQuery(query);

        Subject subject = getSubject();
        String username = IdentityFactory.getIdentity(subject).getId();
        SearchCondition authorFilter = null;

        // owned=true filters by author and keeps shared as given; owned=false resets shared, so
        // shared is never applied in that case; with owned absent, any shared value also restricts
        // results to the caller's own resources and sets owned to TRUE. With both flags absent
        // there is no author filter.
        if (includeOwned == STATE.TRUE)
        {
            // create filter
            authorFilter = new SearchCondition("author", SearchCondition.OPERATOR.EQUAL_TO, username);
        }
        else if (includeOwned == STATE.FALSE)
        {
            includeShared = STATE.NULL;
        }
        else if (includeShared != STATE.NULL)
        {
            // create filter
            authorFilter = new SearchCondition("author", SearchCondition.OPERATOR.EQUAL_TO, username);
            includeOwned = STATE.TRUE;
        }

        SearchHitsPage searchResultsPage = new SearchHitsPage();
        try
        {
            try (CloseableIterator<BaseModel> results = metaDataService.search(subject, rType, query, authorFilter))
            {
                if (results.hasNext())
                {
                    int count = 0;
                    // hasPrev, total and hasNext are set only when the search returned something;
                    // an empty result leaves the page at its defaults.
                    searchResultsPage.setHasPrev(start > 0);
                    // One share resource is built per request and reused for every hit's share
                    // lookup.
                    VirtualShareResource virtualShareResource = new VirtualShareResource(storeFactory, metaDataService);
                    while (results.hasNext())
                    {
                        BaseModel resource = results.next();

                        ResourceType resourceType = ResourceType.deduce(resource);

                        // Applies when owned was given as true or derived from shared; a
                        // personalizable hit that carries a personalization id attribute is
                        // dropped, and all other hits pass.
                        if (includeOwned == STATE.TRUE)
                        {
                            if (resourceType.supports(ResourceType.FEATURE.PERSONALIZABLE)) // filter out personalized cards
                            {
                                if (LVWebRuntimeAttributeHelper.get(resource,
                                                                    LVWebRuntimeAttributeHelper.ATTR_PERSONALIZATION_ID) != null)
                                {
                                    resource = null;
                                }
                            }
                        }

                        // Reached only for owned=false; the caller's own personalizable resources
                        // without a personalization id and own non-personalizable resources are
                        // dropped, so the caller's personalized copies and other users' resources
                        // remain.
                        if (includeOwned == STATE.FALSE)
                        {
                            if (resourceType.supports(ResourceType.FEATURE.PERSONALIZABLE)) // exclude non-personalized resources authored by current user
                            {
                                if (resource.getAuthor().equals(username))
                                {
                                    if (LVWebRuntimeAttributeHelper.get(resource,
                                                                        LVWebRuntimeAttributeHelper.ATTR_PERSONALIZATION_ID) == null)
                                    {
                                        resource = null;
                                    }
                                }
                            }
                            else // exclude other resources authored by current user
                            {
                                if (resource.getAuthor().equals(username))
                                {
                                    resource = null;
                                }
                            }
                        }

                        Share shareInfo = null;
                        // Share details are fetched only when shared was given; with shared
                        // absent, shareInfo stays null even if shareInfo=true was requested.
                        if ((resource != null) && (includeShared != STATE.NULL))
                        {
                            try
                            {
                                shareInfo = getShareInfo(virtualShareResource, resourceType, resource);
                                // shared=true keeps only hits with at least one share permission,
                                // and shared=false only hits with none.
                                if ((includeShared == STATE.TRUE) && (shareInfo.getPermissions().size() == 0))
                                {
                                    resource = null;
                                }
                                else if ((includeShared == STATE.FALSE) && (shareInfo.getPermissions().size() != 0))
                                {
                                    resource = null;
                                }
                                // Share details were needed for the filter above but are returned
                                // only when shareInfo=true.
                                if (!includeShareInfo)
                                {
                                    shareInfo = null;
                                }
                            }
                            catch (MetaDataException shareError)
                            {
                                // A failed share lookup is logged as a warning, and the hit is
                                // kept with no share details and no shared filtering.
                                logger.warn(shareError.getMessage(), shareError);
                            }
                        }
                        if (resource != null)
                        {
                            // count numbers every kept hit, so hits start through start+limit-1
                            // fill the page while counting runs to the end; start=10, limit=10 and
                            // 25 kept hits give hits 10 to 19, total 25 and hasNext true since 25
                            // > 10+10.
                            if ((count >= start) && (limit > 0))
                            {
                                searchResultsPage.addSearchHit(new SearchHit(resourceType, resource, shareInfo));
                                // limit is the method's own parameter copy, so decrementing it
                                // only tracks the page slots left.
                                limit--;
                            }
                            count++;
                        }
                    }
                    searchResultsPage.setTotal(count);
                    searchResultsPage.setHasNext(count > (start + searchResultsPage.getHits().size()));
                }
                return Response.ok(searchResultsPage).build();
            }
        }
        catch (SearchQueryParseException e)
        {
            String msg = e.getMessage();
            // A missing or blank parse message is replaced by a generic one that adds the
            // lowercased type name when a type was given.
            if ((msg == null) || (msg.trim().length() == 0))
            {
                msg = String.format("could not parse search query%s", rType == null ? "" : " on " + rType.toString().toLowerCase() + "(s)");
            }
            logger.error(msg);
            return Response.status(Status.BAD_REQUEST).entity(toMap(msg, e)).build();
        }
        catch (SearchException | IOException e)
        {
            // Search and I/O failures are server errors; the exception goes into the response map
            // but not into the log entry.
            String msg = String.format("could not perform search%s", rType == null ? "" : " on " + rType.toString().toLowerCase() + "(s)");
            logger.error(msg);
            return Response.serverError().entity(toMap(msg, e)).build();
        }
    }

    /**
     * Single-word queries get a trailing wildcard, so "sales" becomes "sales*"; queries containing
     * a space or any of ':', '+' or '-' are returned unchanged, as are null and blank queries.
     */
    private String adjustQuery(String query)
    {
        if ((query != null) && (query.trim().length() != 0))
        {
            // queries containing whitespace or one of these operators are left unchanged
            if (query.indexOf(" ") != -1)
                return query;
            if (query.indexOf(":") != -1)
                return query;
            if (query.indexOf("+") != -1)
                return query;
            if (query.indexOf("-") != -1)
                return query;
            return query + "*"; // append wildcard operator
        }
        return query;
    }

    /**
     * Reuses the share resource's endpoint method and unwraps its Response: a 200 entity is cast
     * to Share, and any other status becomes a MetaDataException carrying the response entity,
     * which search logs and tolerates.
     */
    private Share getShareInfo(VirtualShareResource virtualShareResource, ResourceType rType, BaseModel resource) throws MetaDataException
    {
        Response shareResponse = virtualShareResource.getShare(rType, resource.getId());
        if (shareResponse.getStatus() == Status.OK.getStatusCode())
        {
            return (Share) shareResponse.getEntity();
        }
        else
        {
            throw new MetaDataException(String.format("could not retrieve share details for %s due to %s", resource.toString(), shareResponse.getEntity()));
        }
    }

    /**
     * Matches "true" or "false" ignoring case and maps null to NULL; any other text, including an
     * empty string, throws IllegalArgumentException, which search turns into a 400 naming the
     * parameter.
     */
    private STATE parseState(String value)
    {
        if (value == null)
        {
            return STATE.NULL;
        }
        if (value.equalsIgnoreCase("true"))
        {
            return STATE.TRUE;
        }
        if (value.equalsIgnoreCase("false"))
        {
            return STATE.FALSE;
        }
        throw new IllegalArgumentException();
    }
}
