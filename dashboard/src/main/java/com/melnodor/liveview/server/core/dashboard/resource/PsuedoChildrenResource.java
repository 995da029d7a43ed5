/*
 * Base class for model resources that adds a GET at "{id}/children". The handler first confirms
 * the parent through the inherited get(id). It then walks the resource tree under that id through
 * a ResourceFilter built for the current subject. Every descendant found is loaded by its type and
 * collected into lists keyed by the type's string form. Authorization failures become 401 replies
 * and I/O or metadata failures become 500 replies.
 */
package com.melnodor.liveview.server.core.dashboard.resource;

import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.Resource;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.service.MetaDataException;
import com.melnodor.liveview.server.core.dashboard.service.ResourceFilter;
import com.melnodor.liveview.server.core.dashboard.service.ResourceFilter.ResourceIterator;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;

public abstract class PsuedoChildrenResource<T extends BaseModel>
        extends BaseModelResource<T> {

    protected PsuedoChildrenResource(Logger logger, ResourceType type) {
        super(logger, type);
    }

    @GET
    @Path("{id}/children")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPsuedoChildren(@PathParam("id") String id) {
        
        // Reuses the single-item lookup as a gate: a missing or forbidden parent returns that
        // lookup's own non-OK reply unchanged, and no tree walk is made.
        Response response = get(id);
        if (response.getStatus() != Response.Status.OK.getStatusCode()) {
            return response;
        }

        try {
            HashMap<String, List<BaseModel>> psuedoChildren = new HashMap<>();

            ResourceFilter resourceFilter =
                    new ResourceFilter(getSubject(), metaDataService);

            // The iterator is closed by try-with-resources even when traverse throws. The first
            // iterator level is the resource named by id itself, which is why traverse starts with
            // skipNext true.
            try (ResourceIterator resourceIterator =
                    resourceFilter.getResourcesUsingId(type, id, true, false)) {

                traverse(getSubject(), resourceIterator, psuedoChildren, true);

                // When no descendant resolves to a model, the reply is 200 with no body rather
                // than an empty object.
                if (psuedoChildren.isEmpty()) {
                    return Response.ok().build();
                } 
                return Response.ok(psuedoChildren).build();
            }

        } catch (UnauthorizedException exc) {
            // The error map built by toMap from the exception is sent as the body.
            return Response.status(Status.UNAUTHORIZED)
                    .entity(toMap(exc.getMessage(), exc)).build();
        } catch (IOException | MetaDataException exc) {
            return Response.serverError().entity(toMap(exc.getMessage(), exc))
                    .build();
        } 
    }

    // Collects the descendants grouped by type; the top level is skipped when skipNext is set.
    private void traverse(final Subject subject,
            ResourceIterator resourceIterator,
            HashMap<String, List<BaseModel>> psuedoChildren, boolean skipNext)
            throws UnauthorizedException, IOException, MetaDataException {

        while (resourceIterator.hasNext()) {
            Resource resource = resourceIterator.next();

            if (!skipNext) {
                BaseModel element = getBaseModelByType(resource.getType(),
                        resource.getId());

                // A null model from getBaseModelByType is silently skipped and does not create a
                // key for its type.
                if (element != null) {
                    // putIfAbsent returns null when it has just inserted the new list, so the
                    // stored list must be fetched again before adding to it.
                    List<BaseModel> elements = psuedoChildren
                            .putIfAbsent(resource.getType().toString(),
                                    new LinkedList<BaseModel>());
                    if (elements == null) {
                        elements =
                                psuedoChildren.get(resource.getType().toString());
                    }

                    elements.add(element);
                }
            }

            // Each child iterator is walked recursively with skipNext false, so everything below
            // the top level is collected. Each child iterator is closed before the next one is
            // opened.
            while (resourceIterator.hasChildren()) {
                try (ResourceIterator iter = resourceIterator.nextChild()) {
                    traverse(subject, iter, psuedoChildren, false);
                }
            }
        }
    }
}
