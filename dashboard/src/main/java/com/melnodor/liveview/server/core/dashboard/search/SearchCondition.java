/*
 * Immutable name, operator and value triple, built by SearchQuery.addCondition and passed to
 * SearchEngine.search as its optional filter. Nothing here checks any field for null, and the
 * value is stored as given.
 */
package com.melnodor.liveview.server.core.dashboard.search;

/**
 * One condition of a SearchQuery: a property name, an operator and a value.
 */
public class SearchCondition
{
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

    public SearchCondition(String name, OPERATOR operator, Object value)
    {
        this.name = name;
        this.operator = operator;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public OPERATOR getOperator()
    {
        return operator;
    }

    public Object getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        // Joins the three parts with single spaces, so name "author", EQUAL_TO and value "alice"
        // print as "author EQUAL_TO alice". A null part prints as "null".
        return name + " " + operator + " " + value;
    }
}
