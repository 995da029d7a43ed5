/*
 * Schema migration for version 1.4.0 that brings every persistable type's existing H2 table in
 * line with its schema's system fields. A table-to-columns map of names and type names is read
 * once, and then each type's table is handled in turn. A field whose property is "desc" only
 * causes DESC to be renamed to DESCRIPTION; any other field gets a column added if it is missing,
 * or its type changed if the bare type name differs. Types with no table are skipped.
 */
package com.melnodor.liveview.server.core.dashboard.storage.h2;

import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.storage.H2SchemaMigrationWorker;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchema;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchemaProvider;
import com.melnodor.liveview.server.core.dashboard.version.Version;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public class H2SchemaTo_1_4_0_MigrationWorker
    extends H2SchemaMigrationWorker
{

  public H2SchemaTo_1_4_0_MigrationWorker()
  {
    super(new Version("1.4.0"));
  }

  @Override
  protected void migrate() throws StorageException
  {
    try
    {
      Connection connection = getConnection();
      // Read once before the loop, so the checks below see the columns as they were before any
      // change made by this run.
      Map<String, Map<String, String>> existingH2SchemaInfo = getExistingH2SchemaInfo(connection);
      for (ResourceType type : ResourceType.valuesSupporting(ResourceType.FEATURE.PERSISTABLE))
      {
        StorageSchema storageSchema = StorageSchemaProvider.getSchema(type);
        String storageName = storageSchema.getStorageName()
                                          .toUpperCase();
        // The key is the upper-cased storage name; a null result means the type has no table yet.
        Map<String, String> existingH2Schema = existingH2SchemaInfo.get(storageName);
        migrateResourceType(connection, type, existingH2Schema);
      }
    }
    catch (SQLException e)
    {
      throw new StorageException(e);
    }
  }

  private void migrateResourceType(Connection connection,
      ResourceType type,
      Map<String, String> existingH2Schema) throws StorageException
  {
    StorageSchema storageSchema = StorageSchemaProvider.getSchema(type);
    String storageName = storageSchema.getStorageName()
                                      .toUpperCase();
    // nothing to migrate when there is no table
    if (existingH2Schema != null)
    {
      for (StorageSchema.Field systemField : storageSchema.getSystemFields())
      {
        String sysFldName = systemField.getName()
                                       .toUpperCase();
        // the DESC fld
        if (systemField.getPropertyName()
                       .equals("desc"))
        {// check if DESC has already been renamed to DESCRIPTION
          if (!existingH2Schema.containsKey("DESCRIPTION"))
          {// the old DESC fld has not been renamed
            alterTableUpdateColumnName(connection, type, storageName, "DESC", "DESCRIPTION");
          }
        }
        // the rest
        else
        {
          if (!existingH2Schema.containsKey(sysFldName))
          {// the new fld doesn't exists in the schema
            // A new column gets the sized type, for example VARCHAR(256) when no size is
            // suggested.
            alterTableAddColumn(connection,
                type,
                storageName,
                sysFldName,
                H2DataTypeMapper.getH2DataType(type, systemField));
          }
          else if (!existingH2Schema.get(sysFldName)
                                    .equals(H2DataTypeMapper.getH2DataTypeWithoutSizing(type, systemField)))
          {// the types are different
            alterTableUpdateColumnDataType(connection,
                type,
                storageName,
                sysFldName,
                existingH2Schema.get(sysFldName),
                H2DataTypeMapper.getH2DataType(type, systemField));
          }
        }
      }
    }
  }
}
