/*
 * Schema migration for version 1.1.0 that adds to the LINKAGE storage table any system field
 * column it lacks. The needed fields are gathered by upper-cased name, then every column reported
 * by JDBC metadata for that table, matched case-insensitively, is struck off. Each remaining field
 * gets one ALTER TABLE ... ADD statement, run on its own Statement that is closed in a finally
 * block. The first failure stops the migration with a StorageException, so columns added before it
 * stay in place.
 */
package com.melnodor.liveview.server.core.dashboard.storage.h2;

import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.storage.H2SchemaMigrationWorker;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchema;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchemaProvider;
import com.melnodor.liveview.server.core.dashboard.version.Version;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class H2SchemaTo_1_1_0_MigrationWorker
    extends H2SchemaMigrationWorker
{
  public H2SchemaTo_1_1_0_MigrationWorker()
  {
    super(new Version("1.1.0"));
  }

  @Override
  protected void migrate() throws StorageException
  {
    ResultSet columnsResultSet = null;
    Statement statement = null;
    try
    {
      Connection connection = getConnection();
      StorageSchema storageSchema = StorageSchemaProvider.getSchema(ResourceType.LINKAGE);
      // Keys are upper-cased so that column names from metadata match whatever case the schema
      // uses.
      Map<String, StorageSchema.Field> fieldsNeeded = new HashMap<>();
      for (StorageSchema.Field field : storageSchema.getSystemFields())
      {
        fieldsNeeded.put(field.getName()
                              .toUpperCase(),
            field);
      }
      // With all arguments null, getColumns reports the columns of every table in every schema;
      // the table filter below picks out the storage table.
      columnsResultSet = connection.getMetaData()
                                   .getColumns(null, null, null, null);
      while (columnsResultSet.next())
      {
        if (storageSchema.getStorageName()
                         .equalsIgnoreCase(columnsResultSet.getString("TABLE_NAME")))
        {
          String columnName = columnsResultSet.getString("COLUMN_NAME");
          fieldsNeeded.remove(columnName.toUpperCase());
        }
      }
      // When every system field already has a column, no SQL is run.
      if (!fieldsNeeded.isEmpty())
      {
        // we need to migrate the tables and add fields
        for (Map.Entry<String, StorageSchema.Field> entry : fieldsNeeded.entrySet())
        {
          try
          {
            logger.info("Adding {} to {}", entry.getKey(), storageSchema.getStorageName());
            String alterSQL = generateAlterSQL(ResourceType.LINKAGE, storageSchema, entry.getValue());
            logger.debug("Executing {}...", alterSQL);
            statement = connection.createStatement();
            statement.execute(alterSQL);
          }
          catch (SQLException e)
          {
            // The message names the field, table and resource type; the SQLException itself is not
            // attached.
            throw new StorageException(String.format("could not add %s to %s for %s",
                entry.getKey(),
                storageSchema.getStorageName(),
                ResourceType.LINKAGE));
          }
          finally
          {
            if (statement != null)
            {
              try
              {
                statement.close();
              }
              catch (SQLException e)
              {// do nothing
              }
              // Cleared so that the finally block of a later pass does not close a statement
              // twice.
              statement = null;
            }
          }
        }
      }
    }
    catch (SQLException e)
    {
      throw new StorageException(e);
    }
    finally
    {
      // The metadata result set is closed on both success and failure, and any error from closing
      // it is ignored.
      if (columnsResultSet != null)
      {
        try
        {
          columnsResultSet.close();
        }
        catch (SQLException e)
        {// do nothing
        }
        columnsResultSet = null;
      }
    }
  }

  /**
   * For example, a String field "owner" with no suggested size on storage "x" gives "ALTER TABLE X
   * ADD OWNER VARCHAR(256)".
   */
  private String generateAlterSQL(ResourceType type,
      StorageSchema storageSchema,
      StorageSchema.Field field)
  {
    StringBuilder sb = new StringBuilder("ALTER TABLE ");
    sb.append(storageSchema.getStorageName()
                           .toUpperCase());
    sb.append(" ADD ");
    sb.append(field.getName()
                   .toUpperCase());
    sb.append(" ");
    sb.append(H2DataTypeMapper.getH2DataType(type, field)
                              .toUpperCase());
    return sb.toString();
  }
}
