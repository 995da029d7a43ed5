/*
 * Reads and writes the pageId, sourceCardId and targetCardId properties of a PageSpecificLinkage,
 * looked up by field name. Any other name goes to the named-model accessor this class extends, so
 * the shared named-model properties stay handled there.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.PageSpecificLinkage;

/**
 * The <code>PageSpecificLinkagePropertyAccessor</code> class implements the
 * accessor methods for the props in the PageSpecificLinkage object.
 */
public class PageSpecificLinkagePropertyAccessor extends BaseNamedModelPropertyAccessor {

    @Override
    public Object get(BaseModel data, String fieldName) throws ReflectiveOperationException {
        // Throws ClassCastException when data is not a PageSpecificLinkage. Field names match
        // case-sensitively, so "PageId" falls through to the parent.
        PageSpecificLinkage castedData = (PageSpecificLinkage)data;
        if (fieldName.equals("pageId"))
            return castedData.getPageId();
        else if (fieldName.equals("sourceCardId"))
            return castedData.getSourceCardId();
        else if (fieldName.equals("targetCardId"))
            return castedData.getTargetCardId();
        else
            return super.get(data, fieldName);
    }

    @Override
    public void set(BaseModel data, String fieldName, Object value) throws ReflectiveOperationException {
        // Values for the three linkage fields must be Strings or null. Anything else fails the
        // cast before a setter runs, and the model is left unchanged.
        PageSpecificLinkage castedData = (PageSpecificLinkage)data;
        if (fieldName.equals("pageId"))
            castedData.setPageId((String)value);
        else if (fieldName.equals("sourceCardId"))
            castedData.setSourceCardId((String)value);
        else if (fieldName.equals("targetCardId"))
            castedData.setTargetCardId((String)value);
        else
            super.set(data, fieldName, value);
    }

}
