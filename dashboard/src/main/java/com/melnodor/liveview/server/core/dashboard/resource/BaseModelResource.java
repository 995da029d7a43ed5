/*
 * Implements the shared create, read, update, delete and reset handlers for one kind of model,
 * turning MetaDataService results and exceptions into JAX-RS responses. Each handler runs the
 * service call as the current Shiro subject and maps outcomes the same way. Success gives 200 or
 * 201, a missing element 404, UnauthorizedException 403, MetaDataException 500 and a stale save
 * 409. Error bodies come from toMap, so they carry a message and the exception's stack trace.
 * Subclasses fix the ResourceType, and the ByType methods take another type for a single call.
 */
package com.melnodor.liveview.server.core.dashboard.resource;

import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.service.MetaDataException;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.StaleElementException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;
import java.lang.reflect.Array;
import java.net.URI;
import java.util.LinkedList;
import java.util.Map;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.shiro.authz.UnauthorizedException;
import org.slf4j.Logger;

/**
 * Provides common methods for the endpoints exposing CRUD for {@link BaseModel}
 *
 * @param <T>
 *        the type of the underlying {@link BaseModel} whose CRUD is to be exposed via this
 *        endpoint
 */
public abstract class BaseModelResource<T extends BaseModel> extends BaseResource {

	/**
	 * Sent to the service on every call that has no type parameter; the ByType methods use their
	 * parameter and ignore this field.
	 */
	protected ResourceType type;

	protected BaseModelResource(Logger logger, ResourceType type) {
		super(logger);
		this.type = type;
	}

	/**
	 * Dates are cleared on the incoming asset before the service sees it, so client-sent dates are
	 * not passed on. The Location header is the request's absolute path plus the new id: a request
	 * at /items that yields id abc answers 201 with Location /items/abc and the stored asset as
	 * body.
	 */
	@SuppressWarnings("unchecked")
	protected Response create(UriInfo uriInfo, T asset) {

		logger.debug("Creating a {}", asset);
		try {
			asset.setCreatedDate(null);
			asset.setModifiedDate(null);

			T newAsset = metaDataService.create(getSubject(), type, asset);
			URI uri = uriInfo.getAbsolutePathBuilder().path(newAsset.getId()).build();
			logger.debug("Created a {} with uri as {}", newAsset, uri);

			return Response.created(uri).entity(newAsset).build();
		} catch (MetaDataException e) {
			String msg = String.format("could not create the %s", asset.toString());
			logger.error(msg, e);
			return Response.serverError().entity(toMap(msg, e)).build();
		} catch (UnauthorizedException e) {
			// Authorization failures are logged without the stack trace, but toMap still puts it
			// in the 403 body.
			String msg = String.format("%s is not authorized to create %s(s)", getIdentity(), type.toString());
			logger.error(msg);
			return Response.status(Response.Status.FORBIDDEN).entity(toMap(msg, e)).build();
		}
	}

	protected Response getAll(SearchQuery matchingFilter) {
		return getAllByType(matchingFilter, type);
	}

	/**
	 * The iterator is drained into a list, then copied into an array whose runtime element type is
	 * type.getClazz(), so the response entity is a typed array rather than a list.
	 * try-with-resources closes the iterator on every path, and an IOException from closing joins
	 * MetaDataException in the 500 branch.
	 */
	@SuppressWarnings("unchecked")
	protected Response getAllByType(SearchQuery matchingFilter, ResourceType type) {
		logger.debug("Getting all {}s for {}...", type.toString(), matchingFilter);

		try (CloseableIterator<T> itr = metaDataService.load(getSubject(), type, matchingFilter)) {

			LinkedList<T> assetsAsList = new LinkedList<>();
			while (itr.hasNext()) {
				assetsAsList.add(itr.next());
			}

			// The target array is sized to the list, so toArray fills it in place; the unchecked
			// cast needs getClazz to match T.
			T[] assets = assetsAsList.toArray((T[]) Array.newInstance(type.getClazz(), assetsAsList.size()));
			logger.debug("Found {} {}(s) for {}...", assets.length, type.toString(), matchingFilter);

			// No matches give 200 with an empty body, not an empty array.
			if (assets.length == 0) {
				return Response.ok().build();
			}

			return Response.ok(assets).build();
		} catch (MetaDataException | IOException e) {
			String msg = String.format("could not get all %s(s)", type.toString());
			logger.error(msg, e);
			return Response.serverError().entity(toMap(msg, e)).build();
		}
	}

	protected Response getOriginal(String id) {
		return getOriginalByType(id, type);
	}

	protected Response get(String id) {
		return getByType(type, id);
	}

	/**
	 * Loading is left to getBaseModelByType; this method only maps the outcome, with a null result
	 * becoming 404.
	 */
	protected Response getByType(ResourceType type, String id) {
		try {
			BaseModel asset = getBaseModelByType(type, id);
			if (asset == null) {
				logger.debug("No {} found with id as {}...", type.toString(), id);

				return Response.status(Response.Status.NOT_FOUND).build();
			}

			logger.debug("Found {} with id as {}...", asset, id);
			return Response.ok(asset).build();
		} catch (MetaDataException e) {
			String msg = String.format("could not get %s with id as %s", type.toString(), id);
			logger.error(msg, e);
			return Response.serverError().entity(toMap(msg, e)).build();
		} catch (UnauthorizedException e) {
			String msg = String.format("%s is not authorized to access %s[id=%s]", getIdentity(), type.toString(), id);
			logger.error(msg);
			return Response.status(Response.Status.FORBIDDEN).entity(toMap(msg, e)).build();
		}

	}
	
	/**
	 * Returns null instead of throwing when the service finds nothing; MetaDataException and
	 * UnauthorizedException propagate so the caller chooses the response.
	 */
	protected BaseModel getBaseModelByType(ResourceType type, String id) throws UnauthorizedException, MetaDataException {
		logger.debug("Getting {} with id as {}...", type.toString(), id);

			@SuppressWarnings("unchecked")
			T asset = metaDataService.loadById(getSubject(), type, id);
			if (asset == null) {
				logger.debug("No {} found with id as {}...", type.toString(), id);

				return null;
			}

			logger.debug("Found {} with id as {}...", asset, id);
			return asset;
	}

	/**
	 * Reads through loadOriginalById; unlike getByType, both a null result and
	 * ElementNotFoundException end in 404, the latter with an error body.
	 */
	@SuppressWarnings("unchecked")
	protected Response getOriginalByType(String id, ResourceType type) {
		logger.debug("Getting {} with id as {}...", type.toString(), id);
		try {
			T asset = metaDataService.loadOriginalById(getSubject(), type, id);
			if (asset == null) {
				logger.debug("No {} found with id as {}...", type.toString(), id);
				return Response.status(Response.Status.NOT_FOUND).build();
			}

			logger.debug("Found {} with id as {}...", asset, id);
			return Response.ok(asset).build();
		} catch (MetaDataException e) {
			String msg = String.format("could not get %s with id as %s", type.toString(), id);
			logger.error(msg, e);
			return Response.serverError().entity(toMap(msg, e)).build();
		} catch (UnauthorizedException e) {
			String msg = String.format("%s is not authorized to access %s[id=%s]", getIdentity(), type.toString(), id);
			logger.error(msg);
			return Response.status(Response.Status.FORBIDDEN).entity(toMap(msg, e)).build();
		} catch (ElementNotFoundException e) {
			String msg = String.format("%s not found", type.toString().toLowerCase(), id);
			logger.error(msg);
			return Response.status(Response.Status.NOT_FOUND).entity(toMap(msg, e)).build();
		}
	}

	/**
	 * Same mapping as getByType, but loads through loadShellById and has no
	 * ElementNotFoundException branch.
	 */
	@SuppressWarnings("unchecked")
	protected Response getShellByType(String id, ResourceType type) {
		logger.debug("Getting {} with id as {}...", type.toString(), id);
		try {
			T asset = metaDataService.loadShellById(getSubject(), type, id);
			if (asset == null) {
				logger.debug("No {} found with id as {}...", type.toString(), id);

				return Response.status(Response.Status.NOT_FOUND).build();
			}

			logger.debug("Found {} with id as {}...", asset, id);
			return Response.ok(asset).build();
		} catch (MetaDataException e) {
			String msg = String.format("could not get %s with id as %s", type.toString(), id);
			logger.error(msg, e);
			return Response.serverError().entity(toMap(msg, e)).build();
		} catch (UnauthorizedException e) {
			String msg = String.format("%s is not authorized to access %s[id=%s]", getIdentity(), type.toString(), id);
			logger.error(msg);
			return Response.status(Response.Status.FORBIDDEN).entity(toMap(msg, e)).build();
		}
	}

	/**
	 * The path id must equal the body id, and this is checked before any service call: path id a1
	 * with body id a2, or a body without an id, gets 400 and nothing is saved. The success body is
	 * the asset returned by save, not the one sent.
	 */
	protected Response update(String id, T asset) {
		logger.debug("Updating {} with id as {}...", type.toString(), id);
		try {
			if (asset.getId() == null || !id.equals(asset.getId())) {
				logger.warn("Rejecting update request for {} against id as {} due to mismatching ids", asset, id);

				return Response.status(Response.Status.BAD_REQUEST).build();
			}

			@SuppressWarnings("unchecked")
			T newAsset = metaDataService.save(getSubject(), type, asset);

			logger.debug("Saved {} with id as {}...", asset, id);
			return Response.ok(newAsset).build();
		} catch (MetaDataException e) {
			String msg = String.format("could not update %s with id as %s", type.toString(), id);
			logger.error(msg, e);
			return Response.serverError().entity(toMap(msg, e)).build();
		} catch (ElementNotFoundException e) {
			String msg = String.format("could not find %s with id as %s to update", type.toString(), id);
			logger.error(msg);
			return Response.status(Response.Status.NOT_FOUND).entity(toMap(msg, e)).build();
		} catch (UnauthorizedException e) {
			String msg = String.format("%s is not authorized to update %s[id=%s]", getIdentity(), type.toString(), id);
			logger.error(msg);
			return Response.status(Response.Status.FORBIDDEN).entity(toMap(msg, e)).build();
		} catch (StaleElementException e) {
			// On a stale save, the 409 body is the newer element the server holds, taken from the
			// exception, so the client gets the version it conflicted with.
			logger.warn("User session {} is attempting to save {}[id={}] but server already has a newer version, rejecting save request", getSessionId(), type.toString(), asset.getId());
			return Response.status(Response.Status.CONFLICT).entity(e.getLatest()).build();
		}
	}

	/**
	 * Success returns 200 with no body; failures map to 500, 404 and 403 as in update.
	 */
	public Response delete(String id) {
		logger.debug("Deleting {} with id as {}...", type.toString(), id);
		try {
			metaDataService.delete(getSubject(), type, id);

			logger.debug("Deleted {} with id as {}...", type.toString(), id);
			return Response.ok().build();
		} catch (MetaDataException e) {
			String msg = String.format("could not delete %s with id as %s", type.toString(), id);
			logger.error(msg, e);
			return Response.serverError().entity(toMap(msg, e)).build();
		} catch (ElementNotFoundException e) {
			String msg = String.format("could not find %s with id as %s to delete", type.toString(), id);
			logger.error(msg);
			return Response.status(Response.Status.NOT_FOUND).entity(toMap(msg, e)).build();
		} catch (UnauthorizedException e) {
			String msg = String.format("%s is not authorized to delete %s[id=%s]", getIdentity(), type.toString(), id);
			logger.error(msg);
			return Response.status(Response.Status.FORBIDDEN).entity(toMap(msg, e)).build();
		}
	}

	/**
	 * Delete assets of the type as well as interdependent assets with the given id. The interdependent
	 * objects are also specified.
	 * 
	 * @param id
	 *            ID of Asset to be deleted
	 * @param others
	 *            Objects dependent upon this asset
	 * @return <code>Response.ok().build()</code> if everything goes alright and error Response object
	 *         otherwise.
	 */
	protected Response delete(String id, Map<ResourceType, BaseModel[]> others) {
		logger.debug("Deleting {} with id as {} with others {}...", type.toString(), id, others);
		try {
			// The dependent assets, keyed by resource type, go to the service together with the
			// main id in a single call.
			metaDataService.delete(getSubject(), type, id, others);

			logger.debug("Deleted {} with id as {} with others {}...", type.toString(), id, others);
			return Response.ok().build();
		} catch (MetaDataException e) {
			String msg = String.format("could not delete %s with id as %s", type.toString(), id);
			logger.error(msg, e);
			return Response.serverError().entity(toMap(msg, e)).build();
		} catch (ElementNotFoundException e) {
			String msg = String.format("could not find %s with id as %s to delete", type.toString(), id);
			logger.error(msg);
			return Response.status(Response.Status.NOT_FOUND).entity(toMap(msg, e)).build();
		} catch (UnauthorizedException e) {
			String msg = String.format("%s is not authorized to delete %s[id=%s]", getIdentity(), type.toString(), id);
			logger.error(msg);
			return Response.status(Response.Status.FORBIDDEN).entity(toMap(msg, e)).build();
		}
	}


	/**
	 * The 200 body is whatever the service's reset returns for this id.
	 */
	@SuppressWarnings("unchecked")
	public Response reset(String id) {
		logger.debug("Resetting {} with id as {}...", type.toString(), id);
		try {
			T originalAsset = metaDataService.reset(getSubject(), type, id);

			logger.debug("Resetted {} with id as {}...", type.toString(), id);
			return Response.ok().entity(originalAsset).build();
		} catch (MetaDataException e) {
			String msg = String.format("could not reset %s with id as %s", type.toString(), id);
			logger.error(msg, e);
			return Response.serverError().entity(toMap(msg, e)).build();
		} catch (ElementNotFoundException e) {
			String msg = String.format("could not find %s with id as %s to reset", type.toString(), id);
			logger.error(msg);
			return Response.status(Response.Status.NOT_FOUND).entity(toMap(msg, e)).build();
		} catch (UnauthorizedException e) {
			String msg = String.format("%s is not authorized to reset %s[id=%s]", getIdentity(), type.toString(), id);
			logger.error(msg);
			return Response.status(Response.Status.FORBIDDEN).entity(toMap(msg, e)).build();
		}
	}
}
