/*
 * Lists the storage back ends a store factory can report, with a deprecated flag on each, and
 * parses a name back into one of them.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

public enum PSTORE_TYPE {
    FILE(true),
    H2(false),
    JDBC(false),
    DTM(false);

    private boolean deprecated;

    PSTORE_TYPE(boolean deprecated) {
        this.deprecated = deprecated;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    /**
     * Compares the name with each constant's toString in declaration order. For example, "file"
     * gives FILE only when ignoreCase is true. A name that matches nothing, or is null, gives
     * null.
     */
    public static PSTORE_TYPE parse(String name, boolean ignoreCase) {
        for (PSTORE_TYPE type : PSTORE_TYPE.values()) {
            String typeName = type.toString();
            if (ignoreCase ? typeName.equalsIgnoreCase(name) : typeName.equals(name)) {
                return type;
            }
        }
        return null;
    }
}
