// Stand-in for the host server's class com.kabira.platform.KeyFieldValueList.
package com.kabira.platform;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The field values a KeyQuery looks for, one value per key field.
 */
public class KeyFieldValueList {

    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    /**
     * Adding a field again replaces its value.
     */
    public void add(String fieldName, Object value) throws KeyNullValueError {
        if (fieldName == null) {
            throw new IllegalArgumentException("no field name given");
        }
        if (value == null) {
            throw new KeyNullValueError(String.format("key field %s cannot be null", fieldName));
        }
        values.put(fieldName, value);
    }

    public void clear() {
        values.clear();
    }

    /**
     * A copy, in the order the fields were added.
     */
    Map<String, Object> toMap() {
        return new LinkedHashMap<String, Object>(values);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
