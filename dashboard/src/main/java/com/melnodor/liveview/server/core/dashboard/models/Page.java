/*
 * A stored page, which holds an ordered list of card ids and an opaque layout object beside the
 * BaseMetaData fields. The card list may be null; addCardId creates it on first use and
 * removeCardId tolerates its absence.
 */
package com.melnodor.liveview.server.core.dashboard.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melnodor.liveview.server.core.dashboard.Content;
import com.melnodor.liveview.server.core.dashboard.Storage;

import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@Storage(name="dbpages")
@Content(enabled = true)
public class Page extends BaseMetaData {

	private List<String>	cardIds;
	private Object layout;

	public final List<String> getCardIds() {
		return cardIds;
	}

	public final void setCardIds(List<String> cardIds) {
		// Copied into a LinkedList so the caller's list and this page do not share changes; null
		// is kept as null.
		this.cardIds = cardIds == null ? null : new LinkedList<String>(cardIds);
	}

	public final void addCardId(String cardId) {

		if (cardIds == null)
			cardIds = new LinkedList<String>();

		// Duplicates are not checked, so the same id can appear twice.
		cardIds.add(cardId);
	}

	public final void removeCardId(String cardId) {

		if (cardIds != null)
			cardIds.remove(cardId);
	}

	public void setLayout(Object layout) {
		this.layout = layout;
	}

	public Object getLayout() {
		return layout;
	}
}
