/*
 * Managed record that ties a principal and a resource (its type and id) to an overridingId, all
 * held as strings, on top of the inherited id and author. Every key is non-unique and mutable, so
 * several records may share any field combination, and fields may change after creation. The
 * single-field and three-field keys are ordered. The four-field idx key, which covers every field,
 * is unordered. toString lists all four fields.
 */
package com.melnodor.liveview.server.core.dashboard.storage.sb10.dtm.model;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;

/**
 * The two three-field keys differ only in their last field, resourceId or overridingId. Each key
 * lists the fields a lookup on it must supply, beginning with principal.
 */
@Managed
@KeyList(keys = {

        @Key(name = "individual_personalization_byprincipal",
             fields = { "principal"},
        mutable = true, unique = false, ordered = true),
        @Key(name = "individual_personalization_byresourcetype",
        fields = { "resourceType"},
        mutable = true, unique = false, ordered = true),
        @Key(name = "individual_personalization_byresourceid",
        fields = { "resourceId"},
        mutable = true, unique = false, ordered = true),
        @Key(name = "individual_personalization_byoverridingid",
        fields = { "overridingId"},
        mutable = true, unique = false, ordered = true),
        @Key(name = "individual_personalization_byprincipal_resourcetype_resourceid",
        fields = { "principal","resourceType","resourceId"},
        mutable = true, unique = false, ordered = true),
        @Key(name = "individual_personalization_byprincipal_resourcetype_overridingid",
        fields = { "principal","resourceType", "overridingId"},
        mutable = true, unique = false, ordered = true),
        @Key(name = "individual_personalization_idx",
        fields = { "principal", "resourceType", "resourceId", "overridingId"},
        mutable = true, unique = false, ordered = false)
    })
public class LVWebIndividualPersonalizationSTM extends LVWebBaseModelSTM {
	public String 	principal;
	public String 	resourceType;
	public String 	resourceId;
	public String 	overridingId;
	
	public LVWebIndividualPersonalizationSTM(String id) {
		super(id);
	}

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(LVWebIndividualPersonalizationSTM.class.getSimpleName()).
            append(" [id=").append(id).
            append(", author=").append(author).
            append(", principal=").append(principal).
            append(", resourceType=").append(resourceType).
            append(", resourceId=").append(resourceId).
            append(", overridingId=").append(overridingId).
            append("]");

        return builder.toString();
    }
}
