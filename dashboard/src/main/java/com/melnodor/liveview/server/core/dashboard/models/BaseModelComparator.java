/*
 * Orders models by a chosen list of fields. Each field is tried in the order given, and the first
 * one that differs decides the result. A null model sorts after any non-null one.
 */
package com.melnodor.liveview.server.core.dashboard.models;

import java.util.Comparator;

public class BaseModelComparator<T extends BaseModel>
        implements Comparator<T>
{
    public static enum FIELD
    {
        id, createdDate, modifiedDate
    }

    /**
     * Kept as passed; with no fields, every pair of non-null models compares as equal.
     */
    private FIELD[] fields;

    public BaseModelComparator(FIELD... fields)
    {
        this.fields = fields;
    }

    @Override
    public int compare(T asset1,
                       T asset2)
    {
        // Null models go last: compare(null, x) returns 1, compare(x, null) returns -1, and two
        // nulls are equal.
        if (asset1 == null || asset2 == null) {
            if (asset1 == null && asset2 != null) {
                return 1;
            } else if (asset2 == null && asset1 != null) {
                return -1;
            }
            return 0;
        }

        int result = 0;
        for (FIELD field : fields) {
            result = compare(asset1, asset2, field);
            if (result != 0) {
                break;
            }
        }
        return result;
    }

    private int compare(T asset1,
                        T asset2,
                        FIELD field)
    {
        switch (field) {
            case id:
                // Here the order is reversed from null models: a null id sorts before a non-null
                // id.
                if (asset1.getId() != null && asset2.getId() == null) {
                    return 1;
                } else if (asset1.getId() == null && asset2.getId() != null) {
                    return -1;
                }
                // At this point both ids are null or both are set, so the null check on asset1
                // alone is enough.
                return asset1.getId() == null ? 0 : asset1.getId().compareTo(asset2.getId());
            case createdDate:
                return Long.compare(asset1.getCreatedDate(), asset2.getCreatedDate());
            case modifiedDate:
                return Long.compare(asset1.getModifiedDate(), asset2.getModifiedDate());
            default:
                throw new IllegalArgumentException(String.format("Unknown field '%s' in %s", field.toString(), asset1.getClass().getSimpleName()));
        }
    }
}
