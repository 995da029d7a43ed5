package com.melnodor.liveview.server.core.dashboard.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melnodor.liveview.server.core.dashboard.Content;
import com.melnodor.liveview.server.core.dashboard.Storage;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Persisted under the storage name "dbqueries".
 */
@Storage(name = "dbqueries")
@Content(enabled = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Query extends BaseMetaData
{
}
