/*
 * Runs the shared store contract on the DTM secondary store and adds one check of its own: a batch
 * that fails part-way must leave nothing behind. The batch creates a new card and then updates a
 * card that was never stored. Processing it must throw ElementNotFoundException, and so must a
 * batch that only deletes that card. Loading every stored card must then show none with the
 * created card's name.
 */
package com.melnodor.liveview.server.core.dashboard.storage.sb10;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melnodor.liveview.server.core.dashboard.models.Card;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.storage.Batch;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStore;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactory;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import org.junit.jupiter.api.Test;

/** The DTM secondary store: the transactional object store. */
class Sb10DtmTest extends Sb10StoreContractTest {

    @Override
    String[] settings() {
        // Only this setting is added to the host version and user that start puts first.
        return new String[] {"liveview.secondary.store.type=DTM"};
    }

    @Test
    void rolledBackBatchLeavesNoTrace() throws Exception {
        start();
        // The store comes from the running server's Spring context, so the batch bypasses the REST
        // layer.
        PersistentStore cards = server.context.getBean(PersistentStoreFactory.class).getPersistentStore(ResourceType.CARD);
        Card created = new Card();
        created.setName("never stored");
        created.setAuthor("admin");
        Card missing = new Card();
        missing.setId("00000000-0000-0000-0000-000000000000");
        missing.setName("missing");
        Batch batch = new Batch(ResourceType.CARD);
        batch.addCreation(created);
        // This update targets a card that was never created, so processing fails after the
        // creation step is already in the batch.
        batch.addUpdate(missing);

        assertThrows(ElementNotFoundException.class, () -> cards.process(batch));
        Batch deletion = new Batch(ResourceType.CARD);
        deletion.addDelete(missing);
        assertThrows(ElementNotFoundException.class, () -> cards.process(deletion));
        // The iterator is closed by try-with-resources; the loop passes when no stored card
        // carries the created card's name, including when nothing is stored.
        try (CloseableIterator<Card> stored = cards.load(null)) {
            while (stored.hasNext()) {
                assertNotEquals("never stored", stored.next().getName());
            }
        }
    }
}
