// Stand-in for the host server's class com.kabira.platform.KeyQuery.
package com.kabira.platform;

import com.kabira.platform.annotation.Key;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A lookup of managed objects by the values of one key's fields; made by KeyManager.createKeyQuery.
 * The values are given with defineQuery, all of the key's fields and nothing else.
 */
public class KeyQuery<T> {

    private final Class<T> type;
    private final Key key;
    private QueryScope scope = QueryScope.LOCAL;
    private Map<String, Object> values;

    KeyQuery(Class<T> type, Key key) {
        this.type = type;
        this.key = key;
    }

    public void setQueryScope(QueryScope scope) {
        this.scope = scope;
    }

    public void defineQuery(KeyFieldValueList keyFieldValueList) {
        this.values = keyFieldValueList.toMap();
    }

    /**
     * The matching live objects, in creation order.
     */
    public Iterable<T> getResults(LockMode lockMode) {
        return results();
    }

    /**
     * The first matching live object, or null.
     */
    public T getSingleResult(LockMode lockMode) {
        List<T> results = results();
        return results.isEmpty() ? null : results.get(0);
    }

    private List<T> results() {
        return ObjectStore.find(type, values);
    }

    @Override
    public String toString() {
        return String.format("KeyQuery[%s.%s%s in %s]", type.getName(), key.name(),
                values == null ? Arrays.toString(key.fields()) : values.toString(), scope);
    }
}
