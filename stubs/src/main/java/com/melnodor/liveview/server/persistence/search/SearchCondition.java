// Stand-in for the host server's class com.melnodor.liveview.server.persistence.search.SearchCondition.
package com.melnodor.liveview.server.persistence.search;

/**
 * One condition of a SearchQuery: a field name, an operator and a value (a collection for IN).
 */
public class SearchCondition {

    public enum OPERATOR {
        EQUAL_TO,
        NOT_EQUAL_TO,
        GREATER_THAN,
        GREATER_THAN_EQUAL_TO,
        LESS_THAN,
        LESS_THAN_EQUAL_TO,
        CONTAINS,
        IN
    }

    private final String name;
    private final OPERATOR operator;
    private final Object value;

    public SearchCondition(String name, OPERATOR operator, Object value) {
        if (name == null || operator == null) {
            throw new IllegalArgumentException("a condition needs a name and an operator");
        }
        this.name = name;
        this.operator = operator;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public OPERATOR getOperator() {
        return operator;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + " " + operator + " " + value;
    }
}
