/*
 * Extends a linkage with the id of the page it belongs to. The Storage and Content annotations tie
 * it to a named store, and both Jackson NON_NULL settings leave null fields out of the JSON,
 * including an unset page id.
 */
package com.melnodor.liveview.server.core.dashboard.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melnodor.liveview.server.core.dashboard.Content;
import com.melnodor.liveview.server.core.dashboard.Storage;
import com.melnodor.liveview.server.core.dashboard.SuggestedSize;
import com.melnodor.liveview.server.core.dashboard.SystemField;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@Storage(name="dblinkages")
@Content(enabled = true)
public class PageSpecificLinkage extends Linkage {

	@SystemField
	@SuggestedSize(36)
	private String	pageId;

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

}
