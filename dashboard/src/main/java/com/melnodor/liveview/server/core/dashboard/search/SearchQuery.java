package com.melnodor.liveview.server.core.dashboard.search;

import java.util.ArrayList;
import java.util.List;

/**
 * Conditions on stored properties: conditions of one name are ORed, of different names ANDed.
 */
public class SearchQuery
{
    private final List<SearchCondition> conditions = new ArrayList<SearchCondition>();

    public SearchQuery addCondition(String name, SearchCondition.OPERATOR operator, Object value)
    {
        conditions.add(new SearchCondition(name, operator, value));
        return this;
    }

    /**
     * Removes the condition at the index; an index with no condition changes nothing.
     */
    public void removeCondition(int index)
    {
        if (index >= 0 && index < conditions.size()) {
            conditions.remove(index);
        }
    }

    public List<SearchCondition> getConditions()
    {
        return conditions;
    }

    @Override
    public String toString()
    {
        return "SearchQuery " + conditions;
    }
}
