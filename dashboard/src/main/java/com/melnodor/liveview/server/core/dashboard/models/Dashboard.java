/*
 * Dashboard model stored under "dbdashboards" that holds an ordered list of page ids and a default
 * page id. The list stays null until set or first added to, and setting it copies the caller's
 * list.
 */
package com.melnodor.liveview.server.core.dashboard.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melnodor.liveview.server.core.dashboard.Content;
import com.melnodor.liveview.server.core.dashboard.Storage;

import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@Storage(name = "dbdashboards")
@Content(enabled = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Dashboard
        extends BaseMetaData
{
    private List<String> pageIds;

    private String defaultPageId;

    public final List<String> getPageIds()
    {
        return pageIds;
    }

    public final void setPageIds(List<String> pageIds)
    {
        // Copied into a LinkedList so that caller changes after the call do not affect the
        // dashboard.
        this.pageIds = (pageIds == null) ? null : new LinkedList<String>(pageIds);
    }

    public final void addPageId(String pageId)
    {
        if (pageIds == null) {
            pageIds = new LinkedList<String>();
        }
        // Duplicates are not checked, so the same page id can be listed twice.
        pageIds.add(pageId);
    }

    public final void removePageId(String pageId)
    {
        if (pageIds != null) {
            // Removes only the first match of a repeated id.
            pageIds.remove(pageId);
        }
    }

    public final String getDefaultPageId()
    {
        return defaultPageId;
    }

    public final void setDefaultPageId(String defaultPageId)
    {
        // Not checked against pageIds; it can name a page that is not in the list.
        this.defaultPageId = defaultPageId;
    }
}
