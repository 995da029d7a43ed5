/*
 * Turns the Java type of a storage schema field into an H2 column type name, looked up in a fixed
 * table keyed by exact class; enums are stored as text, and any other unknown type throws
 * IllegalArgumentException. getH2DataType adds a length to VARCHAR, while
 * getH2DataTypeWithoutSizing returns the bare name for comparison with database metadata.
 */
package com.melnodor.liveview.server.core.dashboard.storage.h2;

import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchema;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

final class H2DataTypeMapper
{
  private static final String VARCHAR = "VARCHAR";
  private static final int DEFAULT_VARCHAR_SIZE = 256;
  /**
   * Lookup uses the exact Class, so a primitive such as int.class finds no entry and throws unless
   * it is an enum.
   */
  private static Map<Class<?>, String> mappings = new HashMap<>();
  static
  {
    mappings.put(Integer.class, "INTEGER");
    mappings.put(Boolean.class, "BOOLEAN");
    mappings.put(Byte.class, "TINYINT");
    mappings.put(Short.class, "SMALLINT");
    mappings.put(Long.class, "BIGINT");
    mappings.put(Double.class, "DOUBLE");
    mappings.put(Float.class, "REAL");
    mappings.put(Date.class, "TIMESTAMP");
    mappings.put(String.class, VARCHAR);
  }

  static String getH2DataTypeWithoutSizing(ResourceType type,
      StorageSchema.Field field)
  {
    Class<?> dataType = field.getDataType();
    String h2DataType = mappings.get(dataType);
    if (h2DataType == null)
    {
      if (dataType.isEnum())
      {// all enums have the text mapping
        // Enum fields map to VARCHAR and so get a length in getH2DataType like strings do.
        h2DataType = mappings.get(String.class);
      }
      if (h2DataType == null)
      {
        throw new IllegalArgumentException(String.format("The datatype[%s] of %s in %s is not known",
            dataType.getName(),
            field.getName(),
            type.toString()));
      }
    }
    return h2DataType;
  }

  static String getH2DataType(ResourceType type,
      StorageSchema.Field field)
  {
    String h2DataType = getH2DataTypeWithoutSizing(type, field);
    if (h2DataType.equals(VARCHAR))
    {
      // For example, a suggested size of null gives "VARCHAR(256)", and a suggested size of 64
      // gives "VARCHAR(64)".
      h2DataType = String.format(h2DataType + "(%d)", (field.getSuggestedSize() == null ? DEFAULT_VARCHAR_SIZE : field.getSuggestedSize()));
    }
    return h2DataType;
  }
}
