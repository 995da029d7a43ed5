/*
 * Abstract named model that adds a second element id and its modification time to every subclass.
 * Both the older codehaus and the newer fasterxml Jackson annotations are present, so either
 * mapper leaves out null fields and skips the validity check when serializing. toString lists the
 * inherited id, name, modified date and author together with the two new fields.
 */
package com.melnodor.liveview.server.core.dashboard.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.melnodor.liveview.server.core.dashboard.SuggestedSize;
import com.melnodor.liveview.server.core.dashboard.SystemField;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class BaseMetaData extends BaseNamedModel
{
    /**
     * Marked with the same SystemField and SuggestedSize(36) as the other id fields in these
     * models.
     */
    @SystemField
    @SuggestedSize(36)
    private String ogElemId;

    @SystemField
    private Long ogElemModifiedDate;

    public String getOgElemId()
    {
        return ogElemId;
    }

    public void setOgElemId(String ogElemId)
    {
        this.ogElemId = ogElemId;
    }

    public Long getOgElemModifiedDate()
    {
        return ogElemModifiedDate;
    }

    public void setOgElemModifiedDate(Long ogElemModifiedDate)
    {
        this.ogElemModifiedDate = ogElemModifiedDate;
    }

    @JsonIgnore
    @org.codehaus.jackson.annotate.JsonIgnore
    public boolean hasValidOgElemId()
    {
        if (ogElemId != null && !ogElemId.equals("-1")) {
            return true;
        }

        return false;
    }

    @Override
    public String toString()
    {
        // Uses the runtime class name, so a Card prints as "Card [id=..., ...]".
        StringBuilder builder = new StringBuilder(getClass().getSimpleName());
        builder.append(" [id="); //$NON-NLS-1$
        builder.append(getId());
        builder.append(", name="); //$NON-NLS-1$
        builder.append(getName());
        builder.append(", modifiedDate="); //$NON-NLS-1$
        builder.append(getModifiedDate());
        builder.append(", author="); //$NON-NLS-1$
        builder.append(getAuthor());
        builder.append(", ogElemId="); //$NON-NLS-1$
        builder.append(ogElemId);
        builder.append(", ogElemModifiedDate="); //$NON-NLS-1$
        builder.append(ogElemModifiedDate);
        builder.append("]"); //$NON-NLS-1$
        return builder.toString();
    }
}
