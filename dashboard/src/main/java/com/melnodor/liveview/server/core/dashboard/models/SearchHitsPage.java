/*
 * Collects one page of hits through addSearchHit, in the order they are added. The caller sets the
 * total and the two paging flags separately. The hit list starts empty, never null, and getHits
 * returns that same list.
 */
package com.melnodor.liveview.server.core.dashboard.models;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * One page of search hits, with the total count of hits and whether pages come before and after.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class SearchHitsPage {

	/**
	 * Created here so addSearchHit needs no setup; with no setter, the list is only ever added to.
	 */
	private List<SearchHit> hits = new LinkedList<SearchHit>();
	/**
	 * Set separately and not derived from hits, so it can exceed the number of hits on this page.
	 */
	private int total;
	private boolean hasPrev;
	private boolean hasNext;

	public List<SearchHit> getHits() {
		return hits;
	}

	public void addSearchHit(SearchHit hit) {
		hits.add(hit);
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public boolean isHasPrev() {
		return hasPrev;
	}

	public void setHasPrev(boolean hasPrev) {
		this.hasPrev = hasPrev;
	}

	public boolean isHasNext() {
		return hasNext;
	}

	public void setHasNext(boolean hasNext) {
		this.hasNext = hasNext;
	}
}
