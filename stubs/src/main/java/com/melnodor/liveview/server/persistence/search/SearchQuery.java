// Stand-in for the host server's class com.melnodor.liveview.server.persistence.search.SearchQuery.
package com.melnodor.liveview.server.persistence.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Conditions on stored fields: conditions on one field are ORed, conditions on different fields
 * ANDed. No condition matches everything.
 */
public class SearchQuery {

    private final List<SearchCondition> conditions = new ArrayList<SearchCondition>();

    public SearchQuery addCondition(String name, SearchCondition.OPERATOR operator, Object value) {
        conditions.add(new SearchCondition(name, operator, value));
        return this;
    }

    public SearchQuery addConditions(Collection<SearchCondition> conditions) {
        this.conditions.addAll(conditions);
        return this;
    }

    public List<SearchCondition> getConditions() {
        return Collections.unmodifiableList(conditions);
    }

    @Override
    public String toString() {
        return "SearchQuery " + conditions;
    }
}
