/*
 * Data migration for version 1.4.0 on the H2 store, working on a connection from H2DBProvider. It
 * reads the table-to-columns map once and uses it to choose steps: upgradeElements runs for each
 * persistable type that has a table, and migratePersonalizations runs only if the legacy
 * personalizations table exists. migrateIds runs in every case, after those steps. Any
 * SQLException becomes a StorageException.
 */
package com.melnodor.liveview.server.core.dashboard.storage.h2;

import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.storage.Base_1_4_0_MigrationWorker;
import com.melnodor.liveview.server.core.dashboard.storage.H2DBProvider;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchema;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchemaProvider;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class H2StorageTo_1_4_0_MigrationWorker
    extends Base_1_4_0_MigrationWorker
{

  @Override
  protected void migrate() throws StorageException
  {
    try
    {
      Connection connection = H2DBProvider.getInstance()
                                          .getConnection();
      Map<String, Map<String, String>> existingH2SchemaInfo = getExistingH2SchemaInfo(connection);
      // upgrade the elements of every persistable type that already has a table
      for (ResourceType type : ResourceType.valuesSupporting(ResourceType.FEATURE.PERSISTABLE))
      {
        StorageSchema storageSchema = StorageSchemaProvider.getSchema(type);
        String storageName = storageSchema.getStorageName()
                                          .toUpperCase();
        // The lookup uses the upper-cased storage name, while the map keys are TABLE_NAME values
        // as metadata reports them, which H2 stores in upper case for unquoted names.
        Map<String, String> existingH2Schema = existingH2SchemaInfo.get(storageName);
        if (existingH2Schema != null)
        {
          upgradeElements(type);
        }
      }
      StorageSchema storageSchema = StorageSchemaProvider.getSchema(ResourceType.LEGACY_PERSONALIZATIONS);
      String storageName = storageSchema.getStorageName()
                                        .toUpperCase();
      if (existingH2SchemaInfo.containsKey(storageName))
      {
        migratePersonalizations();
      }
      // Runs even when none of the tables above exist.
      migrateIds();
    }
    catch (SQLException e)
    {
      throw new StorageException(e);
    }
  }

  /**
   * Builds a map from table name to a map of column name to TYPE_NAME over every table in the
   * metadata. For example, a table T with columns ID INTEGER and NAME VARCHAR gives
   * {T={ID=INTEGER, NAME=VARCHAR}}. Tables with the same name in different schemas are merged into
   * one inner map.
   */
  private Map<String, Map<String, String>> getExistingH2SchemaInfo(Connection connection) throws SQLException
  {
    Map<String, Map<String, String>> allSchemaDetails = new HashMap<>();
    // try-with-resources closes the metadata result set even when reading a row fails.
    try (ResultSet columnsResultSet = connection.getMetaData()
                                                .getColumns(null, null, null, null))
    {
      while (columnsResultSet.next())
      {
        String storageName = columnsResultSet.getString("TABLE_NAME");
        Map<String, String> schemaDetails = allSchemaDetails.get(storageName);
        if (schemaDetails == null)
        {
          schemaDetails = new HashMap<>();
          allSchemaDetails.put(storageName, schemaDetails);
        }
        String columnName = columnsResultSet.getString("COLUMN_NAME");
        String columnDataType = columnsResultSet.getString("TYPE_NAME");
        schemaDetails.put(columnName, columnDataType);
      }
    }
    return allSchemaDetails;
  }
}
