package com.melnodor.liveview.server.core.dashboard.storage.h2;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnodor.liveview.server.core.dashboard.LVWebProperties;
import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.ModelCloner;
import com.melnodor.liveview.server.core.dashboard.models.ModelCloningException;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.storage.Batch;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStore;
import com.melnodor.liveview.server.core.dashboard.storage.StaleElementException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchema;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchema.Field;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;
import com.melnodor.liveview.server.core.dashboard.utils.ReadWriteLockProvider;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * H2 implementation of {@link PersistentStore}
 */
public class H2PersistentStore extends PersistentStore {

    /* the logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(H2PersistentStore.class);

    /**
     * Data converter.
     */
    protected class DataConverter {

        /**
         * Convert object to a string
         *
         * @param data object to be converted.
         *
         * @return string representation of object.
         *
         * @throws IOException if conversion fails.
         */
        public String convert(Object data) throws IOException {
            // Each call uses a fresh default ObjectMapper, so stored JSON follows Jackson's
            // default mapping of the model class.
            ObjectMapper mapper = new ObjectMapper();
            return mapper.writeValueAsString(data);
        }

        /**
         * Convert object to a string writer
         *
         * @param data object to be converted.
         *
         * @return string writer representation of object.
         *
         * @throws IOException if conversion fails.
         */
        public Writer convertToStream(Object data) throws IOException {
            ObjectMapper mapper = new ObjectMapper();
            StringWriter sw = new StringWriter();
            mapper.writeValue(sw, data);
            return sw;
        }

        /**
         * Parse string to an object
         *
         * @param data string to be parsed
         * @param clazz class the string needs to be parsed to
         *
         * @return object parsed from string
         *
         * @throws IOException if parsing fails.
         */
        public Object parse(String data, Class<?> clazz) throws IOException {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue(data, clazz);
        }
        /**
         * Parse string reader to an object
         *
         * @param reader reader
         * @param clazz class the string needs to be parsed to
         *
         * @return object parsed from reader
         *
         * @throws IOException if parsing fails.
         */
        public Object parse(Reader reader, Class<?> clazz) throws IOException {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue(reader, clazz);
        }
    }

    /**
     * A resultset iterator.
     */
    protected class SQLResultSetAsCloseableIterator implements CloseableIterator<BaseModel> {

        private boolean hasNext;
        private ResultSet resultSet;
        private Statement statement;
        private DataConverter converter;
        SQLResultSetAsCloseableIterator(ResultSet resultSet, Statement statement, DataConverter converter) throws StorageException {
            this.resultSet = resultSet;
            this.statement = statement;
            this.converter = converter;
            try {
                // The first row is fetched here so hasNext() is known before the first next().
                // Each next() then moves the cursor one row ahead.
                hasNext = resultSet.next();
            } catch (SQLException e) {
                throw new StorageException(e);
            }
        }

        @Override
        public boolean hasNext() throws IOException {
            return hasNext;
        }

        @Override
        public BaseModel next() throws IOException {
            Object id = null;
            BaseModel baseModel = null;
            try {
                // The key column is looked up upper-cased, matching how createStorage names
                // columns.
                id = resultSet.getObject(schema.getPrimaryKey().getName().toUpperCase());

                baseModel = convert(resultSet, converter);
            } catch (Exception e) {
                // A null id means even the key column could not be read. Otherwise the row was
                // read but could not be converted.
                if (id == null) {
                    throw new IOException(String.format("could not read data for %s[id=%s]", type, id), e);
                } else {
                    throw new IOException(String.format("could not parse data for %s[id=%s]", type, id), e);
                }
            } finally {
                // The cursor advances even when the current row failed. A caller can catch the
                // IOException and go on with the following rows.
                try {
                    hasNext = resultSet.next();
                } catch (SQLException e) {
                    throw new IOException(e);
                }
            }

            return baseModel;
        }

        @Override
        public void close() throws IOException {
            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (SQLException e) {
                    throw new IOException(String.format("could not close resultset used for searching %s", type.toString()), e);
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    throw new IOException(String.format("could not close statement used for searching %s", type.toString()), e);
                }
            }
            // After close, hasNext() reports false.
            hasNext = false;
        }
    }

    /**
     * An empty resultset.
     */
    protected class EmptyResultSet implements CloseableIterator<BaseModel> {
        @Override
        public boolean hasNext() throws IOException {
            return false;
        }

        @Override
        public BaseModel next() throws IOException {
            // next() on an empty result returns null rather than throwing.
            return null;
        }

        @Override
        public void close() throws IOException {}
    }

    /* the connection used */
    protected Connection connection;
    /* the data converter used to convert objects to string and vice versa */
    protected DataConverter converter;

    // storage name
    protected String storageName;

    // insert statement sql
    private String insertStatementSQL;

    // select statement sql for selecting storage back with only system fields.
    private String selectSysFieldsStatementSQL;

    // select statement sql for selecting storage back with system fields and blob.
    private String selectStatementSQL;

    // update statement
    private String updateStatementSQL;

    // delete statement
    private String deleteStatementSQL;

    /* the model locks */
    protected ReadWriteLockProvider<String> lockProvider;

    protected Lock createLock;

    /**
     * Constructor
     *
     * @param type the type.
     * @param schema the schema.
     * @param connection the connection.
     *
     * @throws StorageException if initialization fails.
     */
    public H2PersistentStore(ResourceType type, StorageSchema schema, Connection connection) throws StorageException {
        super(type, schema);

        this.connection = connection;

        this.converter = new DataConverter();

        this.storageName = schema.getStorageName();

        // Locks are per id, kept in an LRU cache bounded by the configured size.
        lockProvider = new ReadWriteLockProvider<>(ReadWriteLockProvider.EVICTING_POLICY.LRU, LVWebProperties.RESOURCE_LOCKS_CACHE_SIZE);

        // createLock serialises lazy table creation in importModel.
        createLock = new ReentrantLock();
    }

    @Override
    public void start() throws StorageException {
        // Tables are set up only when absent. Legacy types are never created; they switch to the
        // post-migration table if that exists. Other types get a new table.
        if (!exists()) {
            if (type.isLegacy()) {
                if (hasBeenMigrated()) {
                    storageName = schema.getPostMigrationStorageName();
                }
            } else {
                createStorage();
            }
        }

        // SQL is always regenerated because every statement embeds the current storageName.
        generateSQLs();
    }

    /**
     * This exposes the protected fireReseted to outside callers.
     */
    public final void fireResetedHACK(Iterator<BaseModel> resettedData) {
        super.fireReseted(resettedData);
    }

    @Override
    public void stop() {
        // nothing to do
    }

    @Override
    public boolean exists() throws StorageException {
        return isTablePresent(storageName.toUpperCase());
    }

    @Override
    public boolean hasBeenMigrated() throws StorageException {
        return isTablePresent(schema.getPostMigrationStorageName().toUpperCase());
    }

    @Override
    public void markAsMigrated() throws StorageException {
        // The table is renamed first, then the name is switched and the SQL rebuilt, so later
        // statements target the new table.
        rename(storageName.toUpperCase(), schema.getPostMigrationStorageName().toUpperCase());
        storageName = schema.getPostMigrationStorageName();
        generateSQLs();
    }

    @Override
    protected BaseModel doCreate(BaseModel data) throws StorageException {
        if (data == null) {
            throw new IllegalArgumentException("No data specified");
        }

        // check if id is already in use.
        if (data.getId() != null && loadShellById(data.getId()) != null) {
            throw new StorageException(String.format("%s[%s] is already in use", type.toString(), data.getId()));
        }

        return createOnly(data, converter);
    }

    @Override
    public void importModel(BaseModel data) throws StorageException {

        // exists() is checked again under createLock so concurrent importers do not both run
        // creation. CREATE TABLE IF NOT EXISTS also tolerates a lost race.
        if (!exists()) {
            try {
                createLock.lock();
                if (!exists()) {
                    createStorage();
                }
            }
            finally {
                createLock.unlock();
            }
        }

        create(data);
    }

    @Override
    public BaseModel loadById(String id) throws StorageException {
        return read(id, converter);
    }

    @Override
    public BaseModel loadShellById(String id) throws StorageException {
        return read(id, null);
    }

    @Override
    public CloseableIterator<BaseModel> load(SearchQuery searchFilter) throws StorageException {
        return search(searchFilter, converter);
    }

    @Override
    public CloseableIterator<BaseModel> loadShells(SearchQuery searchFilter) throws StorageException {
        return search(searchFilter, null);
    }

    @Override
    protected BaseModel doSave(BaseModel data, boolean updateModifiedDate) throws StorageException, ElementNotFoundException, StaleElementException {
        try {
            // Holding the per-id write lock across read, check and write means two saves of the
            // same id cannot both pass the staleness check.
            lockProvider.getLock(data.getId()).writeLock().lock();

            BaseModel existingData = read(data.getId(), converter);
            if (existingData == null) {
                throw new ElementNotFoundException(String.format("%s[id=%s] does not exist", type, data.getId()));
            }

            // This is an optimistic check. An incoming modified date older than the stored one is
            // stale, while an equal or newer one is saved. With stored 1000, incoming 999 throws
            // and 1000 saves. A stored null date skips the check.
            if (existingData.getModifiedDate() != null && data.getModifiedDate() < existingData.getModifiedDate()) {
                throw new StaleElementException(String.format("%s[id=%s] is not up to date", type, data.getId()), existingData);
            }

            return saveOnly(data, updateModifiedDate, converter);
        }
        finally {
            lockProvider.getLock(data.getId()).writeLock().unlock();
        }
    }

    @Override
    protected void doDelete(String id) throws StorageException, ElementNotFoundException {
        try {
            lockProvider.getLock(id).writeLock().lock();

            if (read(id, null) == null) {
                throw new ElementNotFoundException(String.format("%s[id=%s] does not exist", type, id));
            }

            deleteOnly(id);
        }
        finally {
            lockProvider.getLock(id).writeLock().unlock();
        }
    }

    @Override
    protected void doDelete() throws StorageException {
        if (!exists()) {
            return;
        }
        // ensure there are no models before deletion
        // if the table is to be deleted.
        try (CloseableIterator<BaseModel> elementsIterator = loadShells(null)) {
            if (elementsIterator.hasNext()) {
                throw new StorageException(String.format("%s has elements in storage", type.toString()));
            }
        }
        catch (IOException e) {
            throw new StorageException(e);
        }
        StringBuilder dropTableSQL = new StringBuilder("DROP TABLE ");
        dropTableSQL.append(storageName.toUpperCase());
        try (Statement statement = connection.createStatement()) {
            // delete the storage.
            statement.execute(dropTableSQL.toString());
            // After the drop the store reverts to the pre-migration storage name, and the SQL is
            // rebuilt to match.
            storageName = schema.getStorageName();
            generateSQLs();
        } catch (SQLException e) {
            throw new StorageException(String.format("could not delete storage for %s", type.toString()), e);
        }
    }

    @Override
    protected Batch doProcess(Batch batch) throws StorageException, ElementNotFoundException, StaleElementException {

        // Only updated and deleted ids are locked. Creations are checked for id clashes but not
        // locked.
        List<String> idsToLock = new LinkedList<>(batch.getUpdateIds());
        idsToLock.addAll(batch.getDeleteIds());
        // sorted, so that batches sharing ids lock them in the same order
        Collections.sort(idsToLock);

        try {
            // lock all involved ids first
            for (String id : idsToLock) {
                lockProvider.getLock(id).writeLock().lock();
            }

            // Every id is checked for existence and staleness before any row is written. A missing
            // or stale element therefore throws before the batch changes anything.
            for (String id : idsToLock) {
                BaseModel existingData = read(id, converter);
                if (existingData == null) {
                    throw new ElementNotFoundException(String.format("%s[id=%s] does not exist", type, id));
                }

                // If an id appears both as update and delete, the update's modified date is the
                // one checked.
                BaseModel incomingData = batch.getUpdate(id);
                if (incomingData == null) {
                    incomingData = batch.getDelete(id);
                }

                if (existingData.getModifiedDate() != null && incomingData.getModifiedDate() < existingData.getModifiedDate()) {
                    throw new StaleElementException(String.format("%s[id=%s] is not up to date", type, id), existingData);
                }
            }

            // check if any of the new id is already in use.
            for (BaseModel data : batch.getCreations()) {
                if (data.getId() != null && read(data.getId(), null) != null) {
                    throw new StorageException(String.format("%s[%s] is already in use", type.toString(), data.getId()));
                }
            }

            // The returned batch holds the stored copies: creations with their ids, updates with
            // fresh modified dates, and clones of the deleted models.
            Batch processedBatch = new Batch(batch.getResourceType(), batch.getIdentifier());

            for (BaseModel data : batch.getCreations()) {
                processedBatch.addCreation(createOnly(data, converter));
            }

            for (BaseModel data : batch.getUpdates()) {
                // Batch updates always refresh the modified date.
                processedBatch.addUpdate(saveOnly(data, true, converter));
            }

            for (BaseModel data : batch.getDeletes()) {
                deleteOnly(data.getId());
                processedBatch.addDelete(ModelCloner.clone(data));
            }

            return processedBatch;
        } catch (ModelCloningException e) {
            throw new StorageException(e);
        }
        finally {
            for (String id : idsToLock) {
                lockProvider.getLock(id).writeLock().unlock();
            }
        }
    }

    /**
     * Check if table exists.
     *
     * @param tableName table name.
     *
     * @return true if table exists.
     *
     * @throws StorageException if table exists check fails.
     */
    protected boolean isTablePresent(String tableName) throws StorageException {
        LOGGER.debug("Checking if {} exists...", tableName);
        // The name acts as a metadata pattern. Callers pass it upper-cased because H2 stores
        // unquoted identifiers in upper case.
        try (ResultSet rs = connection.getMetaData().getTables(null, null, tableName, null)) {
            if (rs.next()) {
                LOGGER.debug("{} exists...", tableName);
                return true;
            }
            else {
                LOGGER.debug("{} does not exists...", tableName);
                return false;
            }
        }
        catch (SQLException e) {
            throw new StorageException(String.format("could not check if %s exists", tableName), e);
        }
    }

    /**
     * Rename the storage
     *
     * @param oldName old storage name
     * @param newName the new storage name
     *
     * @throws StorageException if renaming fails.
     */
    protected void rename(String oldName, String newName) throws StorageException {
        // Equal names skip the ALTER, so markAsMigrated is harmless when both names coincide.
        if (oldName.equals(newName)) {
            // nothing to do
            return;
        }

        StringBuilder sb = new StringBuilder("ALTER TABLE ");
        sb.append(oldName);
        sb.append(" RENAME TO ");
        sb.append(newName);

        LOGGER.debug("Renaming {} to {} for {}", oldName, newName, type.toString());

        String alterSQL = sb.toString();

        LOGGER.trace("Executing {}...", alterSQL);

        try (Statement statement = connection.createStatement()) {
            statement.execute(alterSQL);
        } catch (SQLException e) {
            throw new StorageException(String.format("could not rename %s to %s for %s", oldName, newName, type.toString()), e);
        }
    }

    /**
     * Create storage for the type.
     *
     * @throws StorageException if storage creation fails.
     */
    private void createStorage() throws StorageException {

        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        sb.append(storageName.toUpperCase());
        sb.append(" (");

        Iterator<Field> fieldsIterator = schema.getSystemFields().iterator();
        while (fieldsIterator.hasNext()) {
            Field field = fieldsIterator.next();
            sb.append(field.getName().toUpperCase());
            sb.append(" ");
            sb.append(H2DataTypeMapper.getH2DataType(type, field).toUpperCase());
            // The primary key is matched by identity against the schema's own field object.
            if (schema.getPrimaryKey() == field) {
                sb.append(" PRIMARY KEY");
            }

            // A separator follows the last system column only when the content CLOB column comes
            // after it.
            if (fieldsIterator.hasNext() || schema.getContentField() != null) {
                sb.append(", ");
            }
        }

        if (schema.getContentField() != null) {
            sb.append(schema.getContentField().toUpperCase());
            // Serialized model content is kept in a CLOB column.
            sb.append(" CLOB");
        }

        sb.append(")");

        Statement statement = null;
        try {
            LOGGER.debug("Creating {} table for {}...", storageName, type);
            LOGGER.trace("Executing {} for {}...", sb, type);
            statement = connection.createStatement();
            statement.execute(sb.toString());
            LOGGER.debug("Created {} table for {}...", storageName, type);
        }
        catch (SQLException e) {
            throw new StorageException(String.format("could not create table for %s", type.toString()), e);
        }
        finally {
            if (statement != null) {
                try {
                    statement.close();
                }
                catch (SQLException e) {
                    throw new StorageException(String.format("could not close statement used for creating table for %s", type.toString()), e);
                }
            }
        }
    }

    /**
     * Generate the sqls.
     *
     * @throws StorageException if sql generation fails.
     */
    private void generateSQLs() throws StorageException {
        prepareInsertStatement();
        prepareSelectStatements();
        prepareUpdateStatement();
        prepareDeleteStatement();
    }

    /**
     * Prepare insert statement.
     */
    private void prepareInsertStatement() {
        StringBuilder sb = new StringBuilder();

        sb.append("INSERT INTO ");
        sb.append(storageName.toUpperCase());
        sb.append("(");

        Iterator<Field> fieldsIterator = schema.getSystemFields().iterator();
        while (fieldsIterator.hasNext()) {
            Field field = fieldsIterator.next();
            sb.append(field.getName().toUpperCase());
            // A comma follows the last system column only when the content column comes after it.
            if (fieldsIterator.hasNext() || schema.getContentField() != null) {
                sb.append(", ");
            }
        }
        // The placeholder count must equal the column count, with content counted as one extra
        // column. Three system fields plus content gives "VALUES(?,?,?,?)", bound in that column
        // order by createOnly.
        int fieldCnt = schema.getSystemFields().size();
        if (schema.getContentField() != null) {
            sb.append(schema.getContentField().toUpperCase());
            fieldCnt++;
        }
        sb.append(") VALUES(");

        for (int i = 0; i < fieldCnt; i++) {
            if (i == 0) {
                sb.append("?");
            }
            else {
                sb.append(",?");
            }
        }

        sb.append(")");

        insertStatementSQL = sb.toString();
    }

    /**
     * Prepare select statements.
     *
     * @throws StorageException if statement generation fails.
     */
    private void prepareSelectStatements() throws StorageException {
        StringBuilder sb = new StringBuilder("SELECT ");

        Iterator<Field> fieldsIterator = schema.getSystemFields().iterator();
        while (fieldsIterator.hasNext()) {
            Field field = fieldsIterator.next();
            sb.append(field.getName().toUpperCase());

            if (fieldsIterator.hasNext()) {
                sb.append(", ");
            }
        }

        // This records where the system column list ends, before FROM is appended. The content
        // column can then be spliced in later, turning "SELECT ID, NAME FROM T WHERE ID = ?" into
        // "SELECT ID, NAME, CONTENT FROM T WHERE ID = ?".
        int insertIdx = sb.length();
        sb.append(" FROM ");

        sb.append(storageName.toUpperCase());
        sb.append(" WHERE ");
        sb.append(schema.getPrimaryKey().getName().toUpperCase());
        sb.append(" = ?");

        // This is captured before the insert, so it holds only the system columns. Shell reads use
        // it.
        selectSysFieldsStatementSQL = sb.toString();

        if (schema.getContentField() != null) {
            sb.insert(insertIdx, ", "+schema.getContentField().toUpperCase());
        }

        selectStatementSQL = sb.toString();
    }

    /**
     * Prepare update statement
     * @throws StorageException if generation fails.
     */
    private void prepareUpdateStatement() throws StorageException {
        StringBuilder sb = new StringBuilder();

        sb.append("UPDATE ");
        sb.append(storageName.toUpperCase());
        sb.append(" SET ");

        Iterator<Field> fieldsIterator = schema.getSystemFields().iterator();
        while (fieldsIterator.hasNext()) {
            Field field = fieldsIterator.next();
            // skip the pk field.
            if (schema.getPrimaryKey() == field) {
                continue;
            }

            sb.append(field.getName().toUpperCase());
            sb.append(" = ?");
            if (fieldsIterator.hasNext() || schema.getContentField() != null) {
                sb.append(", ");
            }
        }
        if (schema.getContentField() != null) {
            sb.append(schema.getContentField().toUpperCase());
            sb.append(" = ?");
        }

        sb.append(" WHERE ");
        sb.append(schema.getPrimaryKey().getName().toUpperCase());
        sb.append(" = ?");

        updateStatementSQL = sb.toString();
    }

    /**
     * Prepare delete statement.
     *
     * @throws StorageException if prepared statement generation fails.
     */
    private void prepareDeleteStatement() throws StorageException {
        StringBuilder sb = new StringBuilder("DELETE FROM ");
        sb.append(storageName);
        sb.append(" WHERE ");
        sb.append(schema.getPrimaryKey().getName().toUpperCase());
        sb.append(" = ?");

        deleteStatementSQL = sb.toString();
    }

    /**
     * Create a data object
     *
     * @param data data to be created.
     * @param converter converter used for serialization of content field.
     *
     * @return created data.
     *
     * @throws StorageException if creation fails.
     */
    private BaseModel createOnly(BaseModel data, DataConverter converter) throws StorageException {
        PreparedStatement prepareStatement = null;
        try {
            // clone to avoid modification by this API.
            data = ModelCloner.clone(data);

            // A model with no id gets a random UUID string.
            if (data.getId() == null) {
                data.setId(UUID.randomUUID().toString());
            }

            prepareStatement = connection.prepareStatement(insertStatementSQL);

            int idx = 1;
            for (Field field : schema.getSystemFields()) {
                prepareStatement.setObject(idx++, convertValue(field.getDataType(), propertyAccessor.get(data, field.getPropertyName())));
            }

            if (schema.getContentField() != null) {
                // The content column holds the JSON of the whole cloned model, including its
                // assigned id.
                prepareStatement.setCharacterStream(idx++, new StringReader(converter.convert(data)));
            }

            LOGGER.trace("Executing '{}' using {} for {}...", insertStatementSQL, data, type);

            prepareStatement.execute();

            return data;
        } catch (ModelCloningException e) {
            throw new StorageException(e);
        } catch (SQLException e) {
            throw new StorageException(String.format("could not create %s[id=%s]", type, data.getId()), e);
        } catch (IOException e) {
            throw new StorageException(String.format("could not serialize data for %s[id=%s]", type, data.getId()), e);
        } catch (ReflectiveOperationException e) {
            throw new StorageException(String.format("could not create %s[id=%s]", type, data.getId()), e);
        } finally {
            if (prepareStatement != null) {
                try {
                    prepareStatement.close();
                } catch (SQLException e) {
                   throw new StorageException(String.format("could not close the statement used to create %s[id=%s]", type, data.getId()), e);
                }
            }
        }
    }

    /**
     * Read a data object.
     *
     * @param id id of the data object.
     * @param converter converter to be used is the content field. Null converter implies not to load content filed.
     *
     * @return the data object with the id.
     *
     * @throws StorageException if read fails.
     */
    protected BaseModel read(String id, DataConverter converter) throws StorageException {
        PreparedStatement prepareStatement = null;
        ResultSet resultSet = null;
        try {

            // get a read lock
            lockProvider.getLock(id).readLock().lock();

            // A null converter selects only system columns, giving a shell.
            String sql = converter == null ? selectSysFieldsStatementSQL : selectStatementSQL;
            prepareStatement = connection.prepareStatement(sql);
            prepareStatement.setString(1, id);

            LOGGER.trace("Executing '{}' with parameters as {} for {}...", sql, Arrays.asList(id).toString(), type);

            resultSet = prepareStatement.executeQuery();

            if (resultSet.next()) {
                BaseModel data = convert(resultSet, converter);
                LOGGER.debug("Loaded {} for {}[id={}]...", data.toString(), type, id);
                return data;
            }
            else {
                LOGGER.debug("Found nothing matching {}[id={}]...", type, id);
                return null;
            }
        } catch (SQLException e) {
            throw new StorageException(String.format("could not load %s[id=%s]", type, id), e);
        } catch (IOException e) {
            throw new StorageException(String.format("could not parse data for %s[id=%s]", type, id), e);
        } catch (ReflectiveOperationException e) {
            throw new StorageException(String.format("could not load %s[id=%s]", type, id), e);
        } finally {
            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (SQLException e) {
                    throw new StorageException(String.format("could not close the resultset used to load %s[id=%s]", type, id), e);
                }
            }
            if (prepareStatement != null) {
                try {
                    prepareStatement.close();
                } catch (SQLException e) {
                    throw new StorageException(String.format("could not close the statement used to load %s[id=%s]", type, id), e);
                }
            }

            lockProvider.getLock(id).readLock().unlock();
        }
    }

    /**
     * Search for data objects
     *
     * @param searchFilter the search query whose conditions are added as SQL where clause, null to search everything.
     * @param converter converter to be used is the content field. Null converter implies not to load content filed.
     *
     * @return the search result.
     *
     * @throws StorageException if serach fails.
     */
    protected CloseableIterator<BaseModel> search(SearchQuery searchFilter, DataConverter converter) throws StorageException {

        try {
            List<Object> bindings = new LinkedList<Object>();
            String query = createSearchStatement(searchFilter, bindings, converter);
            if (query != null) {
                PreparedStatement prepareStatement = connection.prepareStatement(query);
                try {
                    int idx=1;
                    for (Object binding : bindings) {
                        prepareStatement.setObject(idx++, binding);
                    }

                    LOGGER.trace("Executing '{}' with parameters as {} for {}...", query, bindings.toString(), type);

                    ResultSet resultSet = prepareStatement.executeQuery();

                    // prepare statement will be closed by this wrapper
                    return new SQLResultSetAsCloseableIterator(resultSet, prepareStatement, converter);
                } catch (SQLException | StorageException e) {
                    // until the wrapper holds it, the statement (and its result set) is closed here
                    prepareStatement.close();
                    throw e;
                }
            } else {
                return new EmptyResultSet();
            }
        } catch (SQLException e) {
            // Messageable exceptions thrown by SQLResultSetAsCloseableIterator have already been translated to StorageException
            throw new StorageException(String.format("could not perform a search on %s", type), e);
        }
    }

    /**
     * Save a data object
     *
     * @param data data to be saved.
     * @param updateModifiedDate flag to indicate if modification date needs to be updated.
     * @param converter converter to be used is the content field. Null converter implies not to load content filed.
     *
     * @return the saved data object.
     *
     * @throws StorageException if save fails.
     */
    private BaseModel saveOnly(BaseModel data, boolean updateModifiedDate, DataConverter converter) throws StorageException, ElementNotFoundException, StaleElementException {
       PreparedStatement prepareStatement = null;
       try {

            // The timestamp is set on the caller's object before cloning, so both the caller and
            // the returned copy see the new modified date.
            if (updateModifiedDate) {
                data.setModifiedDate(System.currentTimeMillis());
            }

            // clone to avoid modification by this API.
            data = ModelCloner.clone(data);

            prepareStatement = connection.prepareStatement(updateStatementSQL);

            int idx = 1;
            // Binding order mirrors prepareUpdateStatement: system fields without the key, then
            // content, then the key for the WHERE clause.
            for (Field field : schema.getSystemFields()) {

                // skip the pk field.
                if (schema.getPrimaryKey() == field) {
                    continue;
                }

                prepareStatement.setObject(idx++, convertValue(field.getDataType(), propertyAccessor.get(data, field.getPropertyName())));
            }

            if (schema.getContentField() != null) {
                prepareStatement.setCharacterStream(idx++, new StringReader(converter.convert(data)));
            }

            try {
                prepareStatement.setObject(idx++, convertValue(schema.getPrimaryKey().getDataType(), propertyAccessor.get(data, schema.getPrimaryKey().getPropertyName())));
            } catch (Exception e) {
                throw new RuntimeException(String.format("could not access %s from %s", schema.getPrimaryKey().getPropertyName(), data.toString()), e);
            }

            LOGGER.trace("Executing '{}' with using {} for {}...", updateStatementSQL, data.toString(), type);

            prepareStatement.execute();

            return data;
        } catch (SQLException e) {
            throw new StorageException(String.format("could not save %s[id=%s]", type, data.getId()), e);
        } catch (IOException e) {
            throw new StorageException(String.format("could not serialize data for %s[id=%s]", type, data.getId()), e);
        } catch (ModelCloningException e) {
            throw new StorageException(e);
        } catch (ReflectiveOperationException e) {
            throw new StorageException(String.format("could not save %s[id=%s]", type, data.getId()), e);
        } finally {
            if (prepareStatement != null) {
                try {
                    prepareStatement.close();
                } catch (SQLException e) {
                    throw new StorageException(String.format("could not close the statement used to save %s[id=%s]", type, data.getId()), e);
                }
            }
        }
    }

    /**
     * Delete an data object
     *
     * @param id id of the data object.
     *
     * @throws StorageException if delete fails.
     */
    private void deleteOnly(String id) throws StorageException, ElementNotFoundException {
        PreparedStatement prepareStatement = null;
        try {

            prepareStatement = connection.prepareStatement(deleteStatementSQL);
            prepareStatement.setString(1, id);
            prepareStatement.execute();

            LOGGER.debug("Deleted {}[id={}]...", type, id);

        } catch (SQLException e) {
            throw new StorageException(String.format("could not delete %s[id=%s]", type, id), e);
        } finally {
            if (prepareStatement != null) {
                try {
                    prepareStatement.close();
                } catch (SQLException e) {
                   throw new StorageException(String.format("could not close the statement used to delete %s[id=%s]", type, id), e);
                }
            }
        }
    }

    /**
     * Convert resultset to a data object.
     *
     * @param resultSet the resultset.
     * @param converter converter to be used is the content field. Null converter implies not to load content filed.
     *
     * @return data object
     * @throws SQLException if reading the resultset fails.
     * @throws IOException if parsing the content fails.
     * @throws ReflectiveOperationException if the data object cannot be instantiated or populated.
     */
    private BaseModel convert(ResultSet resultSet, DataConverter converter) throws SQLException, IOException, ReflectiveOperationException {
        BaseModel baseModel = null;
        // With a content column and a converter, the whole model is parsed from the stored JSON
        // and system columns are ignored. A null content value yields null. Otherwise the model is
        // built from system columns alone.
        if (schema.getContentField() != null && converter != null) {
            Reader readerValue = null;
            try {
                readerValue = resultSet.getCharacterStream(schema.getContentField().toUpperCase());
                if (readerValue != null) {
                    baseModel = (BaseModel) converter.parse(readerValue, type.getClazz());
                }
            }
            finally {
                if (readerValue != null) {
                    readerValue.close();
                }
            }
        }
        else {
            // The model class needs an accessible no-arg constructor. Failures surface as
            // ReflectiveOperationException.
            baseModel = type.getClazz().newInstance();
            for (Field field : schema.getSystemFields()) {
                Object value = resultSet.getObject(field.getName().toUpperCase());
                propertyAccessor.set(baseModel, field.getPropertyName(), parseValue(field.getDataType(), value));
            }

            // Shells are built without the parsed content, so the type is set here.
            if (converter == null) {
                baseModel.setType(this.type);
            }
        }

        return baseModel;
    }

    /**
     * Convert data type as needs to be stored. Used to convert enum to its string representation.
     *
     * @param datatype the data type to be converted.
     * @param value value to be converted.
     *
     * @return value
     */
    private Object convertValue(Class<?> datatype, Object value) {
        // A null value is stored and bound as SQL NULL.
        if (value == null) {
            return null;
        }

        // Enums are stored via String.valueOf and read back with Enum.valueOf, which matches the
        // constant name. The round trip holds only while toString returns the name.
        if (datatype.isEnum()) {
            return String.valueOf(value);
        }

        return value;
    }

    /**
     * Parse value to convert enum value string to actual representation.
     *
     * @param datatype the data type to be used for the conversion.
     * @param value value to be converted.
     *
     * @return parsed value.
     */
    private Object parseValue(Class<?> datatype, Object value) {
        if (value == null) {
            return null;
        }

        if (datatype.isEnum()) {
            // The stored string must equal a constant name exactly, or Enum.valueOf throws
            // IllegalArgumentException.
            return Enum.valueOf((Class<Enum>)datatype, String.valueOf(value));
        }

        return value;
    }

    /**
     * Create search query.
     * NOTE: this will work only if the schema allows partial serialization, i.e. the values of the parameters used in the query is available in a column.
     *
     * @param searchFilter the search query whose conditions are used for the query.
     * @param values the query bind variables used.
     * @param converter converter to be used is the content field. Null converter implies not to load content filed.
     *
     * @return a search query.
     */
    private String createSearchStatement(SearchQuery searchFilter, List<Object> values, DataConverter converter) {

        StringBuilder sb = new StringBuilder("SELECT ");

        Iterator<Field> fieldsIterator = schema.getSystemFields().iterator();
        while (fieldsIterator.hasNext()) {
            Field field = fieldsIterator.next();
            sb.append(field.getName().toUpperCase());
            if (fieldsIterator.hasNext()) {
                sb.append(", ");
            }
        }

        // The content column is selected only when a converter is given. Shell searches skip the
        // CLOB.
        if (schema.getContentField() != null && converter != null) {
            sb.append(", ");
            sb.append(schema.getContentField().toUpperCase());
        }

        sb.append(" FROM ");
        sb.append(storageName.toUpperCase());

        if (searchFilter != null && !searchFilter.getConditions().isEmpty()) {
            sb.append(" WHERE ");

            List<SearchCondition> parameters = new LinkedList<>(searchFilter.getConditions());

            // Sorting by name puts same-named conditions next to each other so the grouping above
            // works. Bindings are appended in this same sorted order, so each value lines up with
            // its placeholder. Collections.sort is stable, so same-named conditions keep their
            // given order.
            Collections.sort(parameters, new Comparator<SearchCondition>() {
                @Override
                public int compare(SearchCondition o1, SearchCondition o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });

            String lastParameterName = null;

            // Conditions with the same name are joined with OR and different names with AND. For
            // example, a=1, b=2, a=3 gives "(A = ? OR A = ?) AND (B = ?)" with bindings [1, 3, 2].
            for (SearchCondition parameter : parameters) {
                if (lastParameterName == null) {
                    sb.append("(");
                } else if (!lastParameterName.equals(parameter.getName())) {
                    sb.append(") AND (");
                } else {
                    sb.append(" OR ");
                }

                sb.append(parameter.getName().toUpperCase());
                sb.append(" ");
                sb.append(convertOperator(parameter.getOperator()));

                // The condition name must be a system field, because only those have their own
                // column. Its data type drives enum-to-string conversion of the bound value.
                Class<?> dataType = schema.getSystemField(parameter.getName()).getDataType();

                // An IN value must be a Collection with at least one element. An empty one would
                // leave an empty parenthesised list. Two values give "IN ( ? , ? )", each bound
                // separately.
                if (parameter.getOperator() == SearchCondition.OPERATOR.IN) {
                    Collection<?> collection = (Collection<?>)parameter.getValue();
                    if (collection == null || collection.isEmpty()) {
                        throw new IllegalArgumentException("No values specified for IN operator for " + parameter.getName());
                    }

                    sb.append(" (");
                    Iterator<?> iterator = collection.iterator();
                    while(iterator.hasNext()) {
                        sb.append(" ?");
                        values.add(convertValue(dataType, iterator.next()));
                        if (iterator.hasNext()) {
                            sb.append(" ,");
                        }
                    }
                    sb.append(" )");
                } else {
                    sb.append(" ?");
                    values.add(convertValue(dataType, parameter.getValue()));
                }

                lastParameterName = parameter.getName();
            }

            sb.append(")");
        }

        return sb.toString();
    }

    /**
     * Convert search operator to SQL equivalent.
     *
     * @param operator operator to be converted
     *
     * @return SQL equivalent.
     */
    private Object convertOperator(SearchCondition.OPERATOR operator) {
        switch (operator) {
            case EQUAL_TO:
                return "=";
            case NOT_EQUAL_TO:
                return "!=";
            case GREATER_THAN:
                return ">";
            case GREATER_THAN_EQUAL_TO:
                return ">=";
            case LESS_THAN:
                return "<";
            case LESS_THAN_EQUAL_TO:
                return "<=";
            case CONTAINS:
                // The value is bound unchanged, so callers must supply any % or _ wildcards
                // themselves.
                return "LIKE";
            case IN:
                return "IN";
            default:
                throw new UnsupportedOperationException(operator.toString());
        }
    }
}
