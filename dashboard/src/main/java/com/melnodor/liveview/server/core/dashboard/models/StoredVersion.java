package com.melnodor.liveview.server.core.dashboard.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melnodor.liveview.server.core.dashboard.Storage;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The version of the stored metadata, kept under the storage name "dbversion".
 */
@Storage(name = "dbversion")
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class StoredVersion extends BaseModel
{
}
