/*
 * Managed permission record that holds a principal, a resource type, a resource id and an Integer
 * value, along with the inherited id and author. Ten keys cover combinations of principal,
 * resourceType, resourceId and author. All of them are non-unique and mutable, so the store does
 * not hold a combination to a single permission record. toString prints every field, value
 * included.
 */
package com.melnodor.liveview.server.core.dashboard.storage.sb10.dtm.model;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;

/**
 * Six of the keys are ordered. The four that are unordered are the two ending in author and the
 * principal-resourceType-resourceId combinations with and without author.
 */
@Managed
@KeyList(keys = {

        @Key(name = "permission_byprincipal",
                fields = { "principal"},
                mutable = true, unique = false, ordered = true),
        @Key(name = "permission_byresourcetype",
        fields = { "resourceType"},
        mutable = true, unique = false, ordered = true),
        @Key(name = "permission_byresourceid",
        fields = { "resourceId"},
        mutable = true, unique = false, ordered = true),
        @Key(name = "permission_byprincipal_resourcetype",
        fields = { "principal","resourceType"},
        mutable = true, unique = false, ordered = true),
        @Key(name = "permission_byprincipal_resourceid",
        fields = { "principal","resourceId"},
        mutable = true, unique = false, ordered = true),
        @Key(name = "permission_byresourcetype_author",
        fields = { "resourceType","author"},
        mutable = true, unique = false, ordered = false),
        @Key(name = "permission_byresourcetype_resourceid",
        fields = { "resourceType","resourceId"},
        mutable = true, unique = false, ordered = true),
        @Key(name = "permission_byresourcetype_resourceid_author",
        fields = { "resourceType", "resourceId","author"},
        mutable = true, unique = false, ordered = false),
        @Key(name = "permission_byprincipal_resourcetype_resourceid",
        fields = { "principal","resourceType", "resourceId"},
        mutable = true, unique = false, ordered = false),
        @Key(name = "permission_byprincipal_resourcetype_resourceid_author",
        fields = { "principal","resourceType", "resourceId", "author"},
        mutable = true, unique = false, ordered = false)
    })
public class LVWebPermissionSTM extends LVWebBaseModelSTM {

    public String 	principal;
	public String 	resourceType;
	public String 	resourceId;

	// A boxed Integer, so value can be null, and toString then prints "null".
	public Integer value;

    public LVWebPermissionSTM(String id) {
        super(id);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(LVWebPermissionSTM.class.getSimpleName()).
            append(" [id=").append(id).
            append(", author=").append(author).
            append(", principal=").append(principal).
            append(", resourceType=").append(resourceType).
            append(", resourceId=").append(resourceId).
            append(", value=").append(value).
            append("]");

        return builder.toString();
    }
}
