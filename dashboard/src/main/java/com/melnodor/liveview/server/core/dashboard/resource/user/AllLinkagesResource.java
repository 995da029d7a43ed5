/*
 * Exposes the top-level linkages search endpoint and hands the whole query to a SearchResource
 * that is fixed to the LINKAGE resource type.
 */
package com.melnodor.liveview.server.core.dashboard.resource.user;

import com.melnodor.liveview.server.core.dashboard.models.Linkage;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.resource.BaseModelResource;

import javax.ws.rs.DefaultValue;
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
 * Jersey HTTP Resource handling {@link Linkage} operations 
 * on all its children at top most level:
 * <ul>
 * <li>search linkages(linkages?q=&.. GET)</li>
 * </ul>
 * </p>
 */
@Component
@Path("linkages")
public class AllLinkagesResource  extends BaseModelResource<Linkage>{
	
	private static final Logger LOGGER = LoggerFactory.getLogger(AllLinkagesResource.class);
	
	public AllLinkagesResource(){
		super(LOGGER, ResourceType.LINKAGE);
	}
	
	/**
	 * Missing start and limit fall back to 0 and 10, and a missing shareInfo becomes false because
	 * it is a primitive boolean. Missing owned and shared stay null and are forwarded unparsed.
	 */
	@GET
	@Produces("application/json")
	public Response search(@QueryParam("q") String keywords, 
            			   @QueryParam("owned") String owned,
			               @QueryParam("shared") String shared,
			               @QueryParam("shareInfo") boolean includeShareInfo,
            			   @DefaultValue("0")@QueryParam("start") int start,  
            			   @DefaultValue("10") @QueryParam("limit") int limit){
		//search linkages
		SearchResource searchResource = new SearchResource(logger, storeFactory, metaDataService);
		// A new SearchResource is built on each call from the inherited logger, store factory and
		// metadata service, and the type argument confines the results to linkages.
		return searchResource.search(keywords, ResourceType.LINKAGE, owned, shared, includeShareInfo, start, limit);		
	}
}
