/*
 * Rewrites the data-source queries of every stored card so that a parameter reference in single or
 * double quotes becomes a bare reference, as the model migration for version 1.1.2. migrate walks
 * the card store. migrateQuery rewrites queries through adapters that adapt builds over the nested
 * maps from card.getData(), and setQuery writes into those maps. A card is saved back only when at
 * least one of its query texts actually changed.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.models.Card;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;
import com.melnodor.liveview.server.core.dashboard.version.Version;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * change all quoted parameter references in queries, such as {@code '$x'} or
 * {@code "$x"}, to {@code $x} instead
 */
public class CardLVQuery_1_1_2_MigrationWorker extends ModelMigrationWorker {

	public CardLVQuery_1_1_2_MigrationWorker() {
		super(new Version("1.1.2"));
	}

	@Override
	protected void migrate() throws StorageException {
		final PersistentStore cardStore = persistentStoreFactory.getPersistentStore(ResourceType.CARD);
		// The try-with-resources closes the iterator even when a save fails. An IOException or
		// StaleElementException ends the whole migration as a StorageException, so cards after the
		// failing one keep their quoted references.
		try (CloseableIterator<Card> cards = cardStore.load(null)) {
			while (cards.hasNext()) {
				final Card card = cards.next();
				// Unchanged cards are not written, so a second run of this migration saves
				// nothing.
				boolean migrated = migrateQuery(card);
				if (migrated) {
					try {
						cardStore.save(card, false);
						logger.info("Migrated query in " + card);
					} catch (ElementNotFoundException e) {
						// don't care it is gone, it was deleted.
					}
				}
			}
		} catch (IOException | StaleElementException e) {
			throw new StorageException("could not migrate card(s) to 1.1.2", e);
		}
	}

	/**
	 * Returns true when the text of at least one data source's query changed, and stores each
	 * changed query back into its own data-source map.
	 */
	private boolean migrateQuery(Card card) {
		boolean migrated = false;
		final Map<String, LiveViewDataSourceAdapter> adaptedLiveViewDataSources = adapt(card.getData());
		for (Map.Entry<String, LiveViewDataSourceAdapter> entry : adaptedLiveViewDataSources.entrySet()) {
			Map<String, String> parameters = entry.getValue().getParameters();
			// A data source without a parameters entry gets an empty map, so its query is left
			// alone.
			if (!parameters.isEmpty()) {
				final String originalQuery = entry.getValue().getQuery();
				String query = originalQuery;
				for (String paramName : parameters.keySet()) {
					// Pattern.quote makes the quotes, dollar sign and name match literally, and
					// Matcher.quoteReplacement stops the dollar from being read as a group
					// reference. For example, with parameter x, a = '$x' becomes a = $x. The text
					// '$xy' stays as it is, because the quote must directly follow the name.
					query = query.replaceAll(Pattern.quote("'$" + paramName + "'"),
							Matcher.quoteReplacement("$" + paramName));
					query = query.replaceAll(Pattern.quote("\"$" + paramName + "\""),
							Matcher.quoteReplacement("$" + paramName));
				}
				// Comparing with the untouched original means a query that has parameters but no
				// quoted references is not counted as migrated.
				if (!originalQuery.equals(query)) {
					entry.getValue().setQuery(query);
					migrated = true;
				}
			}
		}
		return migrated;
	}

	/**
	 * Every value in the card data is cast to a map, so an entry that is not a map fails with
	 * ClassCastException.
	 */
	private Map<String, LiveViewDataSourceAdapter> adapt(Map<String, Object> rawDataSets) {
		// need to use a linked hash map to preserve the order of the data sources
		Map<String, LiveViewDataSourceAdapter> adapters = new LinkedHashMap<>(rawDataSets.size());
		for (Map.Entry<String, Object> rawDataSetsEntry : rawDataSets.entrySet()) {
			adapters.put(rawDataSetsEntry.getKey(),
					new LiveViewDataSourceAdapter((Map<String, Object>) rawDataSetsEntry.getValue()));
		}
		return adapters;
	}

	private class LiveViewDataSourceAdapter {
		private Map<String, Object> dataSet;

		public LiveViewDataSourceAdapter(Map<String, Object> dataSet) {
			this.dataSet = dataSet;
		}

		public String getQuery() {
			return (String) dataSet.get("query");
		}

		public void setQuery(String query) {
			dataSet.put("query", query);
		}

		public Map<String, String> getParameters() {
			// Only the keys of this map are used, to build the patterns in migrateQuery.
			return dataSet.containsKey("parameters") ? (Map<String, String>) dataSet.get("parameters")
					: Collections.emptyMap();
		}
	}

}
