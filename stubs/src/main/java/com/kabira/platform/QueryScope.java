// Stand-in for the host server's class com.kabira.platform.QueryScope.
package com.kabira.platform;

/**
 * Where a query looks for objects. This stand-in is a single node whose object store is shared by
 * the whole process, so the local scope is the only one.
 */
public final class QueryScope {

    public static final QueryScope LOCAL = new QueryScope("local");

    private final String name;

    private QueryScope(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "QueryScope[" + name + "]";
    }
}
