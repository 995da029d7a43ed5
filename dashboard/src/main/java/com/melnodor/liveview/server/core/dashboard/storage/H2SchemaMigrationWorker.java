package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.version.Version;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public abstract class H2SchemaMigrationWorker extends SchemaMigrationWorker {

	private Connection h2connection;

	public H2SchemaMigrationWorker(Version version) {
		super(version);
	}

	/**
	 * Returns the connection provided by the superclass, falling back to the
	 * embedded H2 connection when there is none.
	 * <p>The connection is cached at first request.
	 * 
	 * @return instance's connection
	 * @throws SQLException
	 *             if something goes wrong
	 */
	@Override
	public Connection getConnection() throws SQLException {
		// The first non-null connection is kept for this worker's lifetime. This class never
		// closes it.
		if (h2connection == null) {
			h2connection = super.getConnection();
			if (h2connection == null) {
				try {
					h2connection = H2DBProvider.getInstance().getConnection();
				} catch (StorageException e) {
					throw new SQLException(e);
				}
			}
		}
		return h2connection;
	}

	/**
	 * Returns H2 specific schema details of all the existing tables.
	 * <p>Table name, column name and column data type will used to determine if modifications
	 * are needed.
	 * 
	 * @param conn
	 *            an open H2 connection
	 * @return table information broken down by column (columnName -&gt; dataType)
	 * @throws SQLException
	 *             if something goes wrong
	 */
	protected Map<String, Map<String, String>> getExistingH2SchemaInfo(Connection conn) throws SQLException {
		final Map<String, Map<String, String>> allSchemaDetails = new HashMap<>();
		// With all filters null, JDBC reports every column of every table in every catalog and
		// schema. Same-named tables in different schemas merge into one entry. Example: TABLE_NAME
		// CARD, COLUMN_NAME ID, TYPE_NAME VARCHAR gives {CARD={ID=VARCHAR}}.
		try (ResultSet columnsResultSet = conn.getMetaData().getColumns(null, null, null, null)) {
			String storageName;
			Map<String, String> schemaDetails;
			String columnName;
			String columnDataType;
			while (columnsResultSet.next()) {
				storageName = columnsResultSet.getString("TABLE_NAME");
				schemaDetails = allSchemaDetails.get(storageName);
				if (schemaDetails == null) {
					schemaDetails = new HashMap<>();
					allSchemaDetails.put(storageName, schemaDetails);
				}
				columnName = columnsResultSet.getString("COLUMN_NAME");
				columnDataType = columnsResultSet.getString("TYPE_NAME");
				schemaDetails.put(columnName, columnDataType);
			}
		}
		return allSchemaDetails;
	}

	/**
	 * Renames the {tableName}.{oldName} to {tableName}.{newName} for the
	 * {@link ResourceType}, resource.
	 * 
	 * @param conn
	 *            an open H2 connection
	 * @param resource
	 *            the resource type to make the modification for
	 * @param tableName
	 *            the table name
	 * @param oldName
	 *            the old column name
	 * @param newName
	 *            the new column name
	 * @throws StorageException
	 *             if something with SQL goes wrong
	 */
	protected void alterTableUpdateColumnName(final Connection conn, final ResourceType resource, final String tableName,
			final String oldName, final String newName) throws StorageException {
		// Names are upper-cased and unquoted, matching how H2 folds unquoted identifiers. ("card",
		// "query", "lvquery") gives "ALTER TABLE CARD ALTER COLUMN QUERY RENAME TO LVQUERY". It
		// fails if the old column is missing or the new name already exists.
		final StringBuilder sb = new StringBuilder("ALTER TABLE ");
		sb.append(tableName.toUpperCase());
		sb.append(" ALTER COLUMN ");
		sb.append(oldName.toUpperCase());
		sb.append(" RENAME TO ");
		sb.append(newName.toUpperCase());

		logger.info("Renaming {} to {} in {} for {}", oldName, newName, tableName, resource.toString());

		String alterSQL = sb.toString();

		logger.debug("Executing {}...", alterSQL);

		// The statement is closed on both success and failure.
		try (Statement statement = conn.createStatement()) {
			statement.execute(alterSQL);
		} catch (SQLException ex) {
			throw new StorageException(String.format("could not renamed %s to %s in %s for %s", oldName, newName,
					tableName, resource.toString()), ex);
		}
	}

	/**
	 * Adds the column {tableName}.{columnName} to the {@link ResourceType},
	 * resource, with the specified data type, h2DataType.
	 * 
	 * @param conn
	 *            an open H2 connection
	 * @param resource
	 *            the resource type to make the modification for
	 * @param tableName
	 *            the table name
	 * @param columnName
	 *            the column name
	 * @param h2DataType
	 *            the column data type
	 * @throws StorageException
	 *             if something with SQL goes wrong
	 */
	protected void alterTableAddColumn(final Connection conn, final ResourceType resource, final String tableName,
			final String columnName, final String h2DataType) throws StorageException {
		// "card", "owner", "varchar(255)" gives "ALTER TABLE CARD ADD OWNER VARCHAR(255)". Adding
		// a column that already exists fails with StorageException.
		final StringBuilder sb = new StringBuilder("ALTER TABLE ");
		sb.append(tableName.toUpperCase());
		sb.append(" ADD ");
		sb.append(columnName.toUpperCase());
		sb.append(" ");
		sb.append(h2DataType.toUpperCase());

		logger.info("Adding {} to {} for {}", columnName, tableName, resource.toString());

		String alterSQL = sb.toString();

		logger.debug("Executing {}...", alterSQL);

		try (Statement statement = conn.createStatement()) {
			statement.execute(alterSQL);
		} catch (SQLException ex) {
			throw new StorageException(String.format("could not add %s to %s for %s", columnName, tableName,
					resource.toString()), ex);
		}
	}

	/**
	 * Updates column {tableName}.{columnName} datatype to the {@link ResourceType},
	 * resource.
	 * 
	 * @param conn
	 *            an open H2 connection
	 * @param resource
	 *            the resource type to make the modification for
	 * @param tableName
	 *            the table name
	 * @param columnName
	 *            the column name
	 * @param existingH2DataType
	 *            the column current data type
	 * @param h2DataType
	 *            the column data type
	 * @throws StorageException
	 *             if something with SQL goes wrong
	 */
	protected void alterTableUpdateColumnDataType(final Connection conn, final ResourceType resource,
			final String tableName, final String columnName, final String existingH2DataType,
			final String h2DataType) throws StorageException {
		// existingH2DataType only appears in the log, never in the SQL. "card", "data", "clob"
		// gives "ALTER TABLE CARD ALTER COLUMN DATA CLOB".
		final StringBuilder sb = new StringBuilder("ALTER TABLE ");
		sb.append(tableName.toUpperCase());
		sb.append(" ALTER COLUMN ");
		sb.append(columnName.toUpperCase());
		sb.append(" ");
		sb.append(h2DataType.toUpperCase());

		logger.info("Updating the datatype of {} in {} from {} to {} for {}", columnName, tableName,
				existingH2DataType, h2DataType, resource.toString());

		String alterSQL = sb.toString();

		logger.debug("Executing {}...", alterSQL);

		try (Statement statement = conn.createStatement()) {
			statement.execute(alterSQL);
		} catch (SQLException ex) {
			throw new StorageException(String.format("could not update the datatype of %s in %s to %s for %s",
					columnName, tableName, h2DataType, resource.toString()), ex);
		}
	}

}
