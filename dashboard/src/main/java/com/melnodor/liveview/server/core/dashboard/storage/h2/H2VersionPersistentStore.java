/*
 * Keeps a single version string in a key/value table and caches it in memory as one StoredVersion
 * whose id is always "1". start reads the row into the cache if the table exists; otherwise it
 * creates a single-thread scheduler, and doCreate and doSave then hand their writes to PersistJob,
 * which checks for the table again after 15 seconds and then every minute until the table appears.
 * read and search answer from the cache alone, and each non-null model they, doCreate and doSave
 * return is a new object from createStoredVersion. start must run before doCreate or doSave,
 * because both read the flag and the executor that start sets up.
 */
package com.melnodor.liveview.server.core.dashboard.storage.h2;

import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.models.StoredVersion;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.StaleElementException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchema;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H2VersionPersistentStore extends H2PersistentStore {

    private final static Logger LOGGER = LoggerFactory.getLogger(H2VersionPersistentStore.class);

    /**
     * The only id this store knows: read returns null for any other key, and doSave throws
     * ElementNotFoundException for any other id.
     */
    private static final String ID = "1";
    private static final String KEY = "LiveViewWebVersion";
    private static final String TABLE_NAME = "SYSTEMINFO";
    private static final String SELECT_SQL = "SELECT KEY, VALUE FROM " + TABLE_NAME + " WHERE KEY = ?";
    private static final String INSERT_SQL = "INSERT INTO " + TABLE_NAME + "(KEY,VALUE) VALUES(?,?)";
    private static final String UPDATE_SQL = "UPDATE " + TABLE_NAME + " SET VALUE = ? WHERE KEY = ?";
    /**
     * Delay before the first deferred attempt only; PersistJob waits a fixed one minute between
     * later retries.
     */
    private static final long DELAY_TIME = 15L;
    private static final TimeUnit DELAY_TIME_UNITS = TimeUnit.SECONDS;

    /**
     * Set in start and refreshed by PersistJob on the executor thread; the AtomicBoolean makes
     * that update visible to calling threads.
     */
    private AtomicBoolean isTablePresent;
    /**
     * Cached version; null means none has been read or written yet. doCreate refuses to run while
     * it is set, and stop clears it.
     */
    private volatile StoredVersion storedVersion;
    /**
     * Created only when start finds no table. PersistJob shuts it down and sets it to null after
     * its first successful write.
     */
    private ScheduledExecutorService singleThreadExecutorService;

    public H2VersionPersistentStore(StorageSchema schema, Connection connection) throws StorageException {
        super(ResourceType.VERSION, schema, connection);
    }

    @Override
    public boolean exists() throws StorageException {
        return isTablePresent(TABLE_NAME);
    }

    @Override
    public void markAsMigrated() throws StorageException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasBeenMigrated() throws StorageException {
        return false;
    }

    @Override
    public void start() throws StorageException {
        // The flag object is replaced on every start, so each start checks the table again.
        isTablePresent = new AtomicBoolean(isTablePresent(TABLE_NAME));
        if (isTablePresent.get()) {
            try (final PreparedStatement statement = connection.prepareStatement(SELECT_SQL)) {
                statement.setString(1, KEY);

                final ResultSet resultSet = statement.executeQuery();
                String version;
                // A second row with the same key makes start fail with a StorageException rather
                // than pick one of the values.
                while(resultSet.next()) {
                    version = resultSet.getString("VALUE");
                    if (storedVersion != null) {
                        throw new StorageException(String.format("Found more than one %s", KEY));
                    }
                    storedVersion = createStoredVersion(version);
                }
            } catch (SQLException e) {
                throw new StorageException("could not read version information", e);
            }
        } else {
            LOGGER.info(String.format("%s does not exist yet. Any create/save operations will be delayed", TABLE_NAME));
            this.singleThreadExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "Delayed_H2VersionModelPersistor");
                }
            });
        }
    }

    /**
     * Builds a fresh model with id ID and zero created and modified dates; only the version string
     * comes from the caller or the database.
     */
    private StoredVersion createStoredVersion(String version) {
        StoredVersion storedVersion = new StoredVersion();
        storedVersion.setAuthor("");
        storedVersion.setCreatedDate(0L);
        storedVersion.setModifiedDate(0L);
        storedVersion.setId(ID);
        storedVersion.setVersion(version);
        return storedVersion;
    }

    @Override
    protected BaseModel doCreate(BaseModel data) throws StorageException {
        // This guard sees only the cache. After a deferred create the cache stays null, so a
        // second doCreate schedules another job; that job skips its write if the first one has
        // already filled the cache.
        if (storedVersion != null) throw new StorageException("version information already exists");

        StoredVersion storedVersion = (StoredVersion) data;
        if (isTablePresent.get()) {
            try (final PreparedStatement statement = connection.prepareStatement(INSERT_SQL)) {
                statement.setString(1, KEY);
                statement.setString(2, storedVersion.getVersion());
                statement.execute();
                // The cache is set only after execute returns, so an SQLException leaves the
                // previous state untouched.
                this.storedVersion = createStoredVersion(storedVersion.getVersion());
                return createStoredVersion(storedVersion.getVersion());
            } catch (SQLException e) {
                throw new StorageException("could not create version information", e);
            }
        } else {
            LOGGER.info(String.format("%s does not exist yet. Scheduling create operation %d %s later",
                    TABLE_NAME, DELAY_TIME, DELAY_TIME_UNITS.toString()));
            // The deferred path returns a model at once, but nothing is written and the cache
            // stays null. Until the job succeeds, read("1") returns null and search returns an
            // empty result.
            this.singleThreadExecutorService.schedule(new PersistJob(data, true), DELAY_TIME, DELAY_TIME_UNITS);
        }
        return createStoredVersion(storedVersion.getVersion());
    }

    @Override
    protected BaseModel read(String key, H2PersistentStore.DataConverter converter) throws StorageException {
        // Example: read("1") with cached version "2.0" returns a new StoredVersion with version
        // "2.0"; read("2") returns null.
        if (key.equals(ID)) {
            return storedVersion == null ? null : createStoredVersion(storedVersion.getVersion());
        } else {
            return null;
        }
    }

    @Override
    protected BaseModel doSave(BaseModel baseModelToSave, boolean updateModifiedDate)
            throws StorageException, ElementNotFoundException, StaleElementException{

        StoredVersion storedVersion = (StoredVersion) baseModelToSave;
        // The id check comes before the table check, so an unknown id fails even while writes are
        // being deferred.
        if (!storedVersion.getId().equals(ID)) {
            throw new ElementNotFoundException();
        } else {
            if (isTablePresent.get()) {
                try (final PreparedStatement statement = connection.prepareStatement(UPDATE_SQL)) {
                    statement.setString(1, storedVersion.getVersion());
                    statement.setString(2, KEY);
                    statement.execute();

                    // The cache is updated only after the UPDATE runs without an SQLException.
                    this.storedVersion = createStoredVersion(storedVersion.getVersion());
                    return createStoredVersion(storedVersion.getVersion());
                } catch (SQLException e) {
                    throw new StorageException("could not save version information", e);
                }
            } else {
                LOGGER.info(String.format("%s does not exist yet. Scheduling save operation %d %s later",
                        TABLE_NAME, DELAY_TIME, DELAY_TIME_UNITS.toString()));
                // PersistJob later replays this as doSave(data, true), whatever updateModifiedDate
                // was on this call.
                this.singleThreadExecutorService.schedule(new PersistJob(baseModelToSave, false), DELAY_TIME, DELAY_TIME_UNITS);
            }
            return createStoredVersion(storedVersion.getVersion());
        }
    }

    @Override
    public void doDelete(String key) throws StorageException, ElementNotFoundException {
        throw new UnsupportedOperationException("version information cannot be deleted");
    }

    @Override
    protected CloseableIterator<BaseModel> search(SearchQuery query, H2PersistentStore.DataConverter converter) throws StorageException {
        // With no cached version, any query gives an empty result. With a null query or one that
        // has no conditions, the result is the single cached model.
        if (storedVersion == null || query == null || query.getConditions().isEmpty()) {
            if (storedVersion != null)
                return new SingleElementIterator(createStoredVersion(storedVersion.getVersion()));
            else
                return new H2PersistentStore.EmptyResultSet();
        } else {
            final List<SearchCondition> parameters = query.getConditions();

            // All conditions must match. Example: with cached version "2.0", [id = "1", version =
            // "2.0"] yields the model; [version = "1.9"], any name other than id or version, or
            // any operator other than EQUAL_TO yields an empty result.
            for(SearchCondition parameter : parameters) {
                if (parameter.getName().equals("id")) {
                    // compareTo on the enum is non-zero for every operator other than EQUAL_TO.
                    if (parameter.getOperator().compareTo(SearchCondition.OPERATOR.EQUAL_TO) != 0
                            || !parameter.getValue().equals(ID)) {
                        return new H2PersistentStore.EmptyResultSet();
                    }
                } else if (parameter.getName().equals("version")) {
                    if (parameter.getOperator().compareTo(SearchCondition.OPERATOR.EQUAL_TO) != 0
                            || !parameter.getValue().equals(storedVersion.getVersion())) {
                        return new H2PersistentStore.EmptyResultSet();
                    }
                } else {
                    return new H2PersistentStore.EmptyResultSet();
                }
            }
            return new SingleElementIterator(createStoredVersion(storedVersion.getVersion()));
        }
    }

    @Override
    public void stop() {
        // shutdownNow drops scheduled PersistJobs, so deferred writes that have not yet run are
        // lost.
        storedVersion = null;
        if (singleThreadExecutorService != null) {
            singleThreadExecutorService.shutdownNow();
        }
    }

    /**
     * hasNext is true only while idx is -1. next does not check it and returns the same element
     * each time, and close sets idx back to -1 so iteration can start over.
     */
    private class SingleElementIterator implements CloseableIterator<BaseModel> {

        private int idx;
        private BaseModel element;

        public SingleElementIterator(BaseModel element) {
            this.element = element;
            this.idx = -1;
        }

        @Override
        public boolean hasNext() throws IOException {
            return (idx == -1);
        }

        @Override
        public BaseModel next() throws IOException {
            idx++;
            return element;
        }

        @Override
        public void close() throws IOException {
            idx = -1;
        }
    }

    /**
     * Runs on the executor thread and retries a single deferred create or save until the table
     * exists.
     */
    private class PersistJob implements Runnable {

        private boolean create;
        private String opName;
        private BaseModel data;

        PersistJob(BaseModel baseModelToSave, boolean isCreate) {
            this.data = baseModelToSave;
            this.create = isCreate;
            this.opName = isCreate ? "create" : "save";
        }

        @Override
        public void run() {
            try {
                // If the check throws, the flag keeps its previous value and the job falls through
                // to that branch.
                isTablePresent.set(isTablePresent(TABLE_NAME));
            } catch (StorageException e) {
                LOGGER.warn(e.getMessage(), e);
            }

            if (isTablePresent.get()) {
                try {
                    if (create) {
                        // Skips the insert if the cache was filled meanwhile, for example by an
                        // earlier job, so a repeated deferred create does not throw "already
                        // exists".
                        if (storedVersion == null) {
                            LOGGER.info(String.format("Creating version information", TABLE_NAME));
                            H2VersionPersistentStore.this.create(data);
                        }
                    } else {
                        LOGGER.info(String.format("Saving version information", TABLE_NAME));
                        H2VersionPersistentStore.this.doSave(data, true);
                    }
                    // The table now exists, so later doCreate and doSave calls take the direct
                    // path and never touch the nulled executor. Jobs already scheduled still run.
                    if (H2VersionPersistentStore.this.singleThreadExecutorService != null) {
                        H2VersionPersistentStore.this.singleThreadExecutorService.shutdown();
                        H2VersionPersistentStore.this.singleThreadExecutorService = null;
                    }
                } catch (StorageException e) {
                    // A failed write is logged and not rescheduled, and the executor stays up.
                    LOGGER.warn(String.format("could not %s version information", opName), e);
                } catch (ElementNotFoundException | StaleElementException e) {
                    // ignored
                }
            } else {
                LOGGER.info(String.format("%s does not exist yet. Scheduling %s operation %d %s later",
                        TABLE_NAME, opName, 1L, TimeUnit.MINUTES.toString()));
                // Reschedules this same job, so retries go on every minute until the table appears
                // or stop shuts the executor down.
                H2VersionPersistentStore.this.singleThreadExecutorService.schedule(this, 1L, TimeUnit.MINUTES);
            }
        }
    }
}
