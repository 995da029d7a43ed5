/*
 * Shared store tests: static helpers point the system properties at a fresh temp data dir and
 * store type, get the factory from the provider, build sample cards and collect card names from
 * results. All cases share one store and delete nothing in between, so each uses its own names and
 * authors (c*, q*, b*, r*) to keep queries from seeing other cases' cards. Only the restart case
 * has an @Order, with the highest value, so it runs after the rest because it stops and starts the
 * factory.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.Card;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition.OPERATOR;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The jobs every persistable store must do; subclasses choose the store type through the settings
 * before anything reads them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
abstract class StoreContractTest {

    /**
     * Set by configure; each call points it at a new temp directory.
     */
    static Path dataDir;

    /**
     * Called from static initializers, which cannot throw checked exceptions, so an IOException is
     * rethrown as IllegalStateException. With host version 2.2.0 the provider test expects the SB7
     * factory.
     */
    static void configure(String storeType) {
        try {
            dataDir = Files.createTempDirectory("lvweb-store");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("liveview.data.dir", dataDir.toString());
        System.setProperty("liveview.web.pstore.type", storeType);
        System.setProperty("liveview.host.version", "2.2.0");
    }

    static PersistentStoreFactory factory() throws Exception {
        return PersistentStoreFactoryProvider.getInstance().getObject();
    }

    /**
     * The data map is copied into a HashMap because Map.of gives an immutable map. The modified
     * date starts equal to the created date.
     */
    static Card card(String name, String author) {
        Card card = new Card();
        card.setName(name);
        card.setAuthor(author);
        card.setDesc("about " + name);
        card.setTags("t1,t2");
        card.addData("ds1", new HashMap<>(Map.of("query", "select * from " + name)));
        card.setCreatedDate(System.currentTimeMillis());
        card.setModifiedDate(card.getCreatedDate());
        return card;
    }

    /**
     * A TreeSet makes the comparison independent of result order and folds duplicates; try (it)
     * closes the iterator even if a cast fails. Every result must be a Card.
     */
    static Set<String> names(CloseableIterator<BaseModel> it) throws IOException {
        Set<String> names = new TreeSet<>();
        try (it) {
            while (it.hasNext()) {
                names.add(((Card) it.next()).getName());
            }
        }
        return names;
    }

    @Test
    void providerGivesStartedSb7FactoryBelowVersion10() throws Exception {
        assertInstanceOf(LVWebSB7PersistentStoreFactoryImpl.class, factory());
        // Each persistable resource type must have a store.
        for (ResourceType type : ResourceType.valuesSupporting(ResourceType.FEATURE.PERSISTABLE)) {
            assertNotNull(factory().getPersistentStore(type), type.toString());
        }
    }

    @Test
    void createLoadSaveDeleteWithEvents() throws Exception {
        PersistentStore store = factory().getPersistentStore(ResourceType.CARD);
        List<String> events = new ArrayList<>();
        // Records added, modified and deleted events by id; resets are ignored.
        store.addPersistentStoreChangeListener(new PersistentStoreChangeListener() {
            public void added(BaseModel data) { events.add("added " + data.getId()); }
            public void modified(BaseModel data) { events.add("modified " + data.getId()); }
            public void deleted(BaseModel data) { events.add("deleted " + data.getId()); }
            public void reseted(Iterator<BaseModel> data) { }
        });

        Card created = (Card) store.create(card("c1", "alice"));
        String id = created.getId();
        assertNotNull(id);
        Card loaded = (Card) store.loadById(id);
        assertEquals("c1", loaded.getName());
        assertEquals("about c1", loaded.getDesc());
        assertEquals("select * from c1", ((Map<?, ?>) loaded.getData("ds1")).get("query"));

        // A shell is expected to carry system fields such as the name but no data.
        Card shell = (Card) store.loadShellById(id);
        assertEquals("c1", shell.getName());
        assertNull(shell.getData());

        loaded.setName("c1b");
        Card saved = (Card) store.save(loaded, true);
        assertEquals("c1b", ((Card) store.loadById(id)).getName());

        // A save whose modified date is 1000 ms older than the stored one must fail with
        // StaleElementException, which carries the stored copy, still named c1b.
        Card stale = card("c1c", "alice");
        stale.setId(id);
        stale.setModifiedDate(saved.getModifiedDate() - 1000);
        StaleElementException e = assertThrows(StaleElementException.class, () -> store.save(stale, true));
        assertEquals("c1b", ((Card) e.getLatest()).getName());

        store.delete(id);
        assertNull(store.loadById(id));
        // A second delete of the same id must throw ElementNotFoundException.
        assertThrows(ElementNotFoundException.class, () -> store.delete(id));
        // Exactly three events in this order: the rejected stale save and the failed delete add
        // none.
        assertEquals(Arrays.asList("added " + id, "modified " + id, "deleted " + id), events);
    }

    /**
     * Conditions on one field are ORed and conditions on different fields ANDed: (name=q1 OR
     * name=q3) AND author=ann leaves only q1, since q3 belongs to bob.
     */
    @Test
    void searchQueryOrsOneNameAndAndsDifferentNames() throws Exception {
        PersistentStore store = factory().getPersistentStore(ResourceType.CARD);
        store.create(card("q1", "ann"));
        store.create(card("q2", "ann"));
        store.create(card("q3", "bob"));

        assertEquals(Set.of("q1", "q2"), names(store.load(new SearchQuery().addCondition("author", OPERATOR.EQUAL_TO, "ann"))));
        assertEquals(Set.of("q3"), names(store.load(new SearchQuery().addCondition("author", OPERATOR.NOT_EQUAL_TO, "ann"))));
        assertEquals(Set.of("q1", "q3"), names(store.load(new SearchQuery().addCondition("name", OPERATOR.IN, Arrays.asList("q1", "q3")))));
        assertEquals(Set.of("q1", "q3"), names(store.load(new SearchQuery()
                .addCondition("name", OPERATOR.EQUAL_TO, "q1")
                .addCondition("name", OPERATOR.EQUAL_TO, "q3"))));
        assertEquals(Set.of("q1"), names(store.load(new SearchQuery()
                .addCondition("name", OPERATOR.EQUAL_TO, "q1")
                .addCondition("name", OPERATOR.EQUAL_TO, "q3")
                .addCondition("author", OPERATOR.EQUAL_TO, "ann"))));
    }

    @Test
    void batchAppliesCreationsUpdatesAndDeletes() throws Exception {
        PersistentStore store = factory().getPersistentStore(ResourceType.CARD);
        Card kept = (Card) store.create(card("b1", "bea"));
        Card gone = (Card) store.create(card("b2", "bea"));

        // One creation, one update and one deletion; afterwards bea owns only b1x and b3.
        Batch batch = new Batch(ResourceType.CARD);
        batch.addCreation(card("b3", "bea"));
        kept.setName("b1x");
        batch.addUpdate(kept);
        batch.addDelete(gone);
        store.process(batch);

        assertEquals(Set.of("b1x", "b3"), names(store.load(new SearchQuery().addCondition("author", OPERATOR.EQUAL_TO, "bea"))));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void dataSurvivesRestartAndVersionIsRecorded() throws Exception {
        // The migrator runs first so that the version record exists before the restart.
        StorageMigrator migrator = new StorageMigrator();
        migrator.setPersistentStoreFactory(factory());
        migrator.start();
        String id = factory().getPersistentStore(ResourceType.CARD).create(card("r1", "ron")).getId();

        PersistentStoreFactory restarted = factory();
        // Stop then start stands for a server restart over the same data dir; the card and the
        // version 1.4.0 must still be there.
        restarted.stop();
        restarted.start();

        assertEquals("r1", ((Card) restarted.getPersistentStore(ResourceType.CARD).loadById(id)).getName());
        assertEquals("1.4.0", StoredVersionUtils.getStoredVersion(restarted).getVersion());
    }
}
