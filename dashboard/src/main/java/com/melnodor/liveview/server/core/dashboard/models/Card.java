/*
 * Card model stored under "dbcards" that holds a named data set, a list of visualizations and a
 * map of actions, all untyped. Each collection stays null until set or first added to. Setters
 * copy the incoming collection, but getters return the card's own instance, so changes made
 * through a getter change the card.
 */
package com.melnodor.liveview.server.core.dashboard.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melnodor.liveview.server.core.dashboard.Content;
import com.melnodor.liveview.server.core.dashboard.Storage;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@Storage(name = "dbcards")
@Content(enabled = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Card
        extends BaseMetaData
{
    /**
     * Exposed as "data" through getData/setData, not by the field name.
     */
    private Map<String, Object> dataSet;

    private List<Object> visualizations;

    private Map<String, Object> actions;

    public final Map<String, Object> getData()
    {
        return dataSet;
    }

    public final void setData(Map<String, Object> dataSet)
    {
        // Copies into a new HashMap, so later changes to the caller's map do not reach the card.
        this.dataSet = (dataSet == null) ? null : new HashMap<String, Object>(dataSet);
    }

    public final void addData(String name,
                              Object data)
    {
        // Created lazily, so a card with no data stays null and the NON_NULL setting leaves it
        // out.
        if (dataSet == null) {
            dataSet = new HashMap<String, Object>();
        }
        dataSet.put(name, data);
    }

    public final void removeData(String name)
    {
        if (dataSet != null) {
            dataSet.remove(name);
        }
    }

    public final Object getData(String name)
    {
        // Returns null both for a missing name and for a name stored with a null value.
        return (dataSet == null) ? null : dataSet.get(name);
    }

    public final List<Object> getVisualizations()
    {
        return visualizations;
    }

    public final void setVisualizations(List<Object> visualizations)
    {
        // Copied into a LinkedList; order is kept and duplicates are allowed.
        this.visualizations = (visualizations == null) ? null : new LinkedList<Object>(visualizations);
    }

    public final void addVisualization(Object visualization)
    {
        if (visualizations == null) {
            visualizations = new LinkedList<Object>();
        }
        visualizations.add(visualization);
    }

    public final void removeVisualization(Object visualization)
    {
        if (visualizations != null) {
            // List.remove(Object) removes only the first equal element.
            visualizations.remove(visualization);
        }
    }

    public Map<String, Object> getActions()
    {
        return actions;
    }

    public void setActions(Map<String, Object> actions)
    {
        // Actions have no add or remove helpers and, unlike the other accessors, are not final.
        this.actions = (actions == null) ? null : new HashMap<String, Object>(actions);
    }

}
