// Stand-in for the host server's class com.melnodor.liveview.server.persistence.store.jdbc.JDBCModelPersistor.
package com.melnodor.liveview.server.persistence.store.jdbc;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.serverdatautility.ServerUtilityDataProvider;
import com.melnodor.liveview.server.persistence.DataStatus;
import com.melnodor.liveview.server.persistence.ResourceType;
import com.melnodor.liveview.server.persistence.StorageSchema;
import com.melnodor.liveview.server.persistence.ldm.util.Util_LDM;
import com.melnodor.liveview.server.persistence.model.BaseModel;
import com.melnodor.liveview.server.persistence.model.util.DataConverter;
import com.melnodor.liveview.server.persistence.model.util.ModelCloner;
import com.melnodor.liveview.server.persistence.model.util.ModelPropertyAccessor;
import com.melnodor.liveview.server.persistence.search.SearchCondition;
import com.melnodor.liveview.server.persistence.search.SearchQuery;
import com.melnodor.sb.jdbc.DataSourceInfo;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the models of one resource type in a table named after the schema's storage name: a
 * column per system field (read and written through the ModelPropertyAccessor) and, when the
 * schema has one, a large text column holding the whole model (through the DataConverter). Values
 * always travel as statement parameters; identifiers come from the schema, quoted. Subclasses
 * supply the id, the last preparation before insertion and the GUID rule of new models.
 * <p>
 * Connections: with a data source that shares connections every call uses the one connection;
 * otherwise a thread keeps the connection it got from getConnection until it has released it as
 * often as it got it, so the calls a subclass makes between getConnection and releaseConnection
 * (for instance inside its own transaction) all run on that connection.
 */
public abstract class JDBCModelPersistor implements IJDBCModelPersistor {

    private static final Logger LOGGER = LoggerFactory.getLogger(JDBCModelPersistor.class);

    private static final int STRING_LENGTH = 4096;
    private static final int KEY_LENGTH = 255;

    protected final ResourceType type;
    protected final ModelCloner modelCloner;
    protected final ModelPropertyAccessor propertyAccessor;
    protected final DataSourceInfo dataSourceInfo;
    protected final StorageSchema schema;

    private final List<String> columns;
    private final ThreadLocal<HeldConnection> heldConnection = new ThreadLocal<HeldConnection>();
    private Connection sharedConnection;
    private volatile String quote;

    private static final class HeldConnection {
        final Connection connection;
        int count = 1;

        HeldConnection(Connection connection) {
            this.connection = connection;
        }
    }

    public JDBCModelPersistor(ResourceType type, ModelCloner modelCloner, ModelPropertyAccessor propertyAccessor,
            DataSourceInfo dataSourceInfo, StorageSchema schema) {
        this.type = type;
        this.modelCloner = modelCloner;
        this.propertyAccessor = propertyAccessor;
        this.dataSourceInfo = dataSourceInfo;
        this.schema = schema;
        this.columns = new ArrayList<String>(schema.getSystemFields().keySet());
    }

    // ---- hooks for subclasses

    /**
     * The numeric id set on a new model.
     */
    protected abstract Long getNextId() throws LiveViewException;

    /**
     * Last preparation of a new model before it is inserted.
     */
    protected abstract void preProcessBeforeInsertion(BaseModel data);

    /**
     * The rule a model's GUID must follow to be created or imported.
     */
    protected abstract void validateGUID(String guid) throws LiveViewException;

    /**
     * The model of the current row: the content column parsed as the type's model class when the
     * schema has content, otherwise a new instance of that class with its system fields set.
     */
    protected BaseModel populateModel(ResultSet resultSet, DataConverter dataConverter) throws LiveViewException {
        try {
            BaseModel data = null;
            if (schema.getContentField() != null) {
                Reader reader = resultSet.getCharacterStream(columns.size() + 1);
                data = reader == null ? null : (BaseModel) dataConverter.parse(reader, type.getClazz());
            }
            if (data == null) {
                data = type.getClazz().getDeclaredConstructor().newInstance();
                populateSystemFields(data, resultSet, dataConverter);
            }
            data.setType(type);
            return data;
        } catch (SQLException | IOException e) {
            throw LiveViewExceptionType.STORAGE_EXCEPTION.error(e, String.format("could not read %s: %s", type, e.getMessage()));
        } catch (ReflectiveOperationException e) {
            throw LiveViewExceptionType.STORAGE_EXCEPTION.error(e, String.format("could not create a %s", type.getClazz().getName()));
        }
    }

    /**
     * Sets the system fields of the current row on the model (null columns are left alone).
     */
    protected void populateSystemFields(BaseModel data, ResultSet resultSet, DataConverter dataConverter) throws LiveViewException {
        try {
            for (int i = 0; i < columns.size(); i++) {
                String column = columns.get(i);
                Object value = readValue(resultSet, i + 1, schema.getSystemFieldType(column));
                if (value != null) {
                    propertyAccessor.set(data, column, value);
                    if (column.equals(schema.getPrimaryKey()) && value instanceof String) {
                        data.setGuid((String) value);
                    }
                }
            }
        } catch (SQLException e) {
            throw LiveViewExceptionType.STORAGE_EXCEPTION.error(e, String.format("could not read %s: %s", type, e.getMessage()));
        }
    }

    // ---- connections

    protected Connection getConnection() throws LiveViewException {
        try {
            if (dataSourceInfo.shareConnections()) {
                synchronized (this) {
                    if (sharedConnection == null || sharedConnection.isClosed()) {
                        sharedConnection = dataSourceInfo.getConnection();
                    }
                    return sharedConnection;
                }
            }
            HeldConnection held = heldConnection.get();
            if (held != null) {
                held.count++;
                return held.connection;
            }
            Connection connection = dataSourceInfo.getConnection();
            heldConnection.set(new HeldConnection(connection));
            return connection;
        } catch (SQLException e) {
            throw LiveViewExceptionType.STORAGE_EXCEPTION.error(e,
                    String.format("could not connect to %s: %s", dataSourceInfo.getName(), e.getMessage()));
        }
    }

    protected void releaseConnection(Connection connection) {
        if (connection == null || dataSourceInfo.shareConnections()) {
            return;
        }
        HeldConnection held = heldConnection.get();
        if (held == null || held.connection != connection) {
            closeQuietly(connection);
            return;
        }
        if (--held.count == 0) {
            heldConnection.remove();
            closeQuietly(connection);
        }
    }

    @Override
    public synchronized void close() {
        if (sharedConnection != null) {
            closeQuietly(sharedConnection);
            sharedConnection = null;
        }
    }

    // ---- operations

    @Override
    public void initialize() throws LiveViewException {
        Connection connection = getConnection();
        try {
            DatabaseMetaData metaData = connection.getMetaData();
            String q = metaData.getIdentifierQuoteString();
            quote = q == null || q.trim().isEmpty() ? "" : q.trim();
            String product = String.valueOf(metaData.getDatabaseProductName()).toLowerCase();

            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table()).append(" (");
            for (String column : columns) {
                boolean key = column.equals(schema.getPrimaryKey());
                sql.append(q(column)).append(' ').append(sqlType(schema.getSystemFieldType(column), key));
                if (column.equals(schema.getPrimaryKey())) {
                    sql.append(" NOT NULL");
                }
                sql.append(", ");
            }
            if (schema.getContentField() != null) {
                String contentType = product.contains("postgres") ? "TEXT"
                        : product.contains("mysql") || product.contains("mariadb") ? "LONGTEXT" : "CLOB";
                sql.append(q(schema.getContentField())).append(' ').append(contentType).append(", ");
            }
            sql.append("PRIMARY KEY (").append(q(schema.getPrimaryKey())).append("))");

            LOGGER.debug("Creating {} if missing: {}", type, sql);
            try (Statement statement = connection.createStatement()) {
                statement.execute(sql.toString());
            }
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            throw LiveViewExceptionType.STORAGE_EXCEPTION.error(e,
                    String.format("could not create the table of %s: %s", type, e.getMessage()));
        } finally {
            releaseConnection(connection);
        }
    }

    @Override
    public BaseModel create(BaseModel data, DataConverter dataConverter) throws LiveViewException {
        if (data.getGuid() == null || data.getGuid().trim().isEmpty()) {
            data.setGuid(Util_LDM.getGUID());
        }
        validateGUID(data.getGuid());
        data.setId(getNextId());
        preProcessBeforeInsertion(data);
        insert(data, dataConverter);
        return modelCloner.clone(data);
    }

    @Override
    public BaseModel read(String guid, DataConverter dataConverter) throws LiveViewException {
        if (guid == null) {
            return null;
        }
        String sql = select() + " WHERE " + q(schema.getPrimaryKey()) + " = ?";
        List<BaseModel> found = query(sql, Arrays.<Object>asList(guid), dataConverter);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public BaseModel save(BaseModel data, DataConverter dataConverter) throws LiveViewException {
        data.setModifiedDate(System.currentTimeMillis());
        if (!update(data, dataConverter)) {
            throw LiveViewExceptionType.STORAGE_EXCEPTION.error(String.format("%s[id=%s] does not exist", type, data.getGuid()));
        }
        return modelCloner.clone(data);
    }

    @Override
    public boolean delete(String guid) throws LiveViewException {
        String sql = "DELETE FROM " + table() + " WHERE " + q(schema.getPrimaryKey()) + " = ?";
        Connection connection = getConnection();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, guid);
            return statement.executeUpdate() > 0;
        } catch (SQLException e) {
            throw LiveViewExceptionType.STORAGE_EXCEPTION.error(e,
                    String.format("could not delete %s[id=%s]: %s", type, guid, e.getMessage()));
        } finally {
            releaseConnection(connection);
        }
    }

    /**
     * Conditions on one field are ORed, conditions on different fields ANDed, as in SearchQuery.
     * Only EQUAL_TO and NOT_EQUAL_TO are supported; NOT_EQUAL_TO also finds rows where the field
     * is null.
     */
    @Override
    public List<BaseModel> search(SearchQuery query, DataConverter dataConverter) throws LiveViewException {
        List<Object> parameters = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder(select());
        if (query != null && !query.getConditions().isEmpty()) {
            Map<String, List<SearchCondition>> byField = new LinkedHashMap<String, List<SearchCondition>>();
            for (SearchCondition condition : query.getConditions()) {
                byField.computeIfAbsent(condition.getName(), k -> new ArrayList<SearchCondition>()).add(condition);
            }
            String and = " WHERE ";
            for (Map.Entry<String, List<SearchCondition>> entry : byField.entrySet()) {
                sql.append(and).append('(');
                String or = "";
                for (SearchCondition condition : entry.getValue()) {
                    sql.append(or).append(conditionSql(condition, parameters));
                    or = " OR ";
                }
                sql.append(')');
                and = " AND ";
            }
        }
        return query(sql.toString(), parameters, dataConverter);
    }

    @Override
    public DataStatus importData(List<BaseModel> dataToImport, ServerUtilityDataProvider.DATA_POLICY policy,
            DataConverter dataConverter) {
        Connection connection = null;
        Boolean autoCommit = null;
        boolean inTransaction = false;
        try {
            connection = getConnection();
            autoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            inTransaction = true;
            for (BaseModel data : dataToImport) {
                String guid = data.getGuid();
                validateGUID(guid);
                if (read(guid, dataConverter) != null) {
                    if (policy == ServerUtilityDataProvider.DATA_POLICY.SKIP) {
                        LOGGER.debug("{}[id={}] exists, skipped as per the SKIP policy", type, guid);
                        continue;
                    }
                    if (policy == ServerUtilityDataProvider.DATA_POLICY.ABORT) {
                        String message = String.format("'%s' with GUID '%s' already exists, so aborting complete import as per the 'ABORT' policy",
                                type.getExportableName(), guid);
                        LOGGER.warn(message);
                        connection.rollback();
                        return DataStatus.INSTANCE(DataStatus.STATUS.ABORT, message);
                    }
                    update(data, dataConverter);
                } else {
                    insert(data, dataConverter);
                }
            }
            connection.commit();
            return DataStatus.SUCCESS_INSTANCE();
        } catch (LiveViewException | SQLException | RuntimeException e) {
            String message = String.format("Importing data for '%s' failed. Cause: '%s'", type, e.getMessage());
            LOGGER.info(message, e);
            if (inTransaction) {
                try {
                    connection.rollback();
                } catch (SQLException e1) {
                    LOGGER.warn("could not roll back the import of {}", type, e1);
                }
            }
            return DataStatus.INSTANCE(DataStatus.STATUS.ERROR, message);
        } finally {
            if (autoCommit != null) {
                try {
                    connection.setAutoCommit(autoCommit);
                } catch (SQLException e) {
                    LOGGER.warn("could not restore the auto-commit mode", e);
                }
            }
            releaseConnection(connection);
        }
    }

    // ---- statements

    private void insert(BaseModel data, DataConverter dataConverter) throws LiveViewException {
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (String column : columns) {
            names.append(names.length() == 0 ? "" : ", ").append(q(column));
            marks.append(marks.length() == 0 ? "?" : ", ?");
        }
        if (schema.getContentField() != null) {
            names.append(", ").append(q(schema.getContentField()));
            marks.append(", ?");
        }
        String sql = "INSERT INTO " + table() + " (" + names + ") VALUES (" + marks + ")";
        Connection connection = getConnection();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            int index = 1;
            for (String column : columns) {
                bind(statement, index++, propertyAccessor.get(data, column), schema.getSystemFieldType(column));
            }
            if (schema.getContentField() != null) {
                bindContent(statement, index, data, dataConverter);
            }
            statement.executeUpdate();
        } catch (SQLException | IOException e) {
            throw LiveViewExceptionType.STORAGE_EXCEPTION.error(e,
                    String.format("could not create %s[id=%s]: %s", type, data.getGuid(), e.getMessage()));
        } finally {
            releaseConnection(connection);
        }
    }

    /**
     * @return whether the row of the model's GUID existed
     */
    private boolean update(BaseModel data, DataConverter dataConverter) throws LiveViewException {
        StringBuilder sets = new StringBuilder();
        for (String column : columns) {
            if (!column.equals(schema.getPrimaryKey())) {
                sets.append(sets.length() == 0 ? "" : ", ").append(q(column)).append(" = ?");
            }
        }
        if (schema.getContentField() != null) {
            sets.append(", ").append(q(schema.getContentField())).append(" = ?");
        }
        String sql = "UPDATE " + table() + " SET " + sets + " WHERE " + q(schema.getPrimaryKey()) + " = ?";
        Connection connection = getConnection();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            int index = 1;
            for (String column : columns) {
                if (!column.equals(schema.getPrimaryKey())) {
                    bind(statement, index++, propertyAccessor.get(data, column), schema.getSystemFieldType(column));
                }
            }
            if (schema.getContentField() != null) {
                bindContent(statement, index++, data, dataConverter);
            }
            statement.setString(index, data.getGuid());
            return statement.executeUpdate() > 0;
        } catch (SQLException | IOException e) {
            throw LiveViewExceptionType.STORAGE_EXCEPTION.error(e,
                    String.format("could not save %s[id=%s]: %s", type, data.getGuid(), e.getMessage()));
        } finally {
            releaseConnection(connection);
        }
    }

    private List<BaseModel> query(String sql, List<Object> parameters, DataConverter dataConverter) throws LiveViewException {
        Connection connection = getConnection();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.size(); i++) {
                statement.setObject(i + 1, parameters.get(i));
            }
            LOGGER.trace("Executing '{}' with {} for {}", sql, parameters, type);
            List<BaseModel> results = new ArrayList<BaseModel>();
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    results.add(populateModel(resultSet, dataConverter));
                }
            }
            return results;
        } catch (SQLException e) {
            throw LiveViewExceptionType.STORAGE_EXCEPTION.error(e, String.format("could not load %s: %s", type, e.getMessage()));
        } finally {
            releaseConnection(connection);
        }
    }

    private String conditionSql(SearchCondition condition, List<Object> parameters) {
        String column = q(condition.getName());
        Object value = jdbcValue(condition.getValue());
        switch (condition.getOperator()) {
        case EQUAL_TO:
            if (value == null) {
                return column + " IS NULL";
            }
            parameters.add(value);
            return column + " = ?";
        case NOT_EQUAL_TO:
            if (value == null) {
                return column + " IS NOT NULL";
            }
            parameters.add(value);
            return "(" + column + " <> ? OR " + column + " IS NULL)";
        default:
            throw new UnsupportedOperationException(condition.getOperator() + " not supported");
        }
    }

    private String select() {
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(q(columns.get(i)));
        }
        if (schema.getContentField() != null) {
            sql.append(", ").append(q(schema.getContentField()));
        }
        return sql.append(" FROM ").append(table()).toString();
    }

    private void bindContent(PreparedStatement statement, int index, BaseModel data, DataConverter dataConverter)
            throws SQLException, IOException {
        String text = dataConverter.convert(data);
        statement.setCharacterStream(index, new StringReader(text), text.length());
    }

    private static void bind(PreparedStatement statement, int index, Object value, Class<?> dataType) throws SQLException {
        if (value == null) {
            statement.setNull(index, jdbcType(dataType));
        } else if (value instanceof Enum) {
            statement.setString(index, ((Enum<?>) value).name());
        } else if (dataType == String.class) {
            statement.setString(index, value.toString());
        } else {
            statement.setObject(index, value);
        }
    }

    private static Object readValue(ResultSet resultSet, int index, Class<?> dataType) throws SQLException {
        Object value;
        if (dataType == Long.class || dataType == long.class) {
            value = resultSet.getLong(index);
        } else if (dataType == Integer.class || dataType == int.class) {
            value = resultSet.getInt(index);
        } else if (dataType.isEnum()) {
            String name = resultSet.getString(index);
            return name == null ? null : enumValue(dataType, name);
        } else {
            return resultSet.getString(index);
        }
        return resultSet.wasNull() ? null : value;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object enumValue(Class<?> enumType, String name) {
        return Enum.valueOf((Class<? extends Enum>) enumType, name);
    }

    private static Object jdbcValue(Object value) {
        return value instanceof Enum ? ((Enum<?>) value).name() : value;
    }

    private static String sqlType(Class<?> dataType, boolean key) throws LiveViewException {
        if (dataType == String.class) {
            return "VARCHAR(" + (key ? KEY_LENGTH : STRING_LENGTH) + ")";
        } else if (dataType.isEnum()) {
            return "VARCHAR(" + KEY_LENGTH + ")";
        } else if (dataType == Long.class || dataType == long.class) {
            return "BIGINT";
        } else if (dataType == Integer.class || dataType == int.class) {
            return "INTEGER";
        }
        throw LiveViewExceptionType.STORAGE_EXCEPTION.error(String.format("no column type for %s", dataType.getName()));
    }

    private static int jdbcType(Class<?> dataType) {
        if (dataType == Long.class || dataType == long.class) {
            return Types.BIGINT;
        } else if (dataType == Integer.class || dataType == int.class) {
            return Types.INTEGER;
        }
        return Types.VARCHAR;
    }

    private String table() {
        return q(schema.getStorageName());
    }

    private String q(String identifier) {
        String qs = quote;
        return qs + (qs.isEmpty() ? identifier : identifier.replace(qs, qs + qs)) + qs;
    }

    private static void closeQuietly(Connection connection) {
        try {
            connection.close();
        } catch (SQLException e) {
            LOGGER.warn("could not close a connection", e);
        }
    }
}
