package com.melnodor.liveview.server.core.dashboard.service;

import com.melnodor.liveview.server.core.dashboard.models.BaseMetaData;
import com.melnodor.liveview.server.core.dashboard.models.BaseModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Runtime attributes are kept together in one map stored under the metadata attribute "lvweb".
 * Only BaseMetaData carries them; other models are ignored.
 */
public class LVWebRuntimeAttributeHelper {
    /** Attribute containing the permissions from a linkage source card to a linkage target card */
    public static final String ATTR_PERMISSIONS = "permissions";
    /** Attribute containing the username that shared a object with a principal(s) */
    public static final String ATTR_SHARED_BY = "sharedBy";
    /** Attribute containing when a object was shared with a principal(s) */
    public static final String ATTR_SHARED_ON = "sharedOn";
    /** Attribute that indicates whether the object is orphan (ie, its parent does not point to it)*/
    public static final String ATTR_ORPHAN = "orphan";
    /** Attribute containing a personalization id provided by a client when updateing the object*/
    public static final String ATTR_PERSONALIZATION_ID = "personalizationId";
    /** Attribute containing the date when an objects thats linked/embedded in another object was most recently modified */
    public static final String ATTR_OG_ELEM_MODIFIED_DATE = "ogElemModifiedDate";
    /** Attribute containing the user that modified an objects thats linked/embedded in another object in the specified ATTR_OG_ELEM_MODIFIED_DATE */
    public static final String ATTR_OG_ELEM_MODIFIED_BY = "ogElemModifiedBy";
    
    /**
     * removeAll clears only the names listed here, so every new ATTR constant must be added too.
     */
    private static final String[] ALL_ATTRS = {
        ATTR_PERMISSIONS,
        ATTR_SHARED_BY,
        ATTR_SHARED_ON,
        ATTR_ORPHAN,
        ATTR_PERSONALIZATION_ID,
        ATTR_OG_ELEM_MODIFIED_DATE,
        ATTR_OG_ELEM_MODIFIED_BY
    };
    
    /**
     * Returns false and stores nothing for models that are not BaseMetaData. Creates the "lvweb"
     * map on first use and replaces any earlier value for the name.
     */
    public static boolean add(BaseModel data, String name, String value) {
        if(data instanceof BaseMetaData) {
            BaseMetaData metaData = (BaseMetaData)data;
            Map<String, String> lvWebRuntimeAttrs = (Map<String, String>)metaData.getAttribute("lvweb");
            if (lvWebRuntimeAttrs == null) {
                lvWebRuntimeAttrs = new HashMap<String, String>();
                metaData.addAttribute("lvweb", lvWebRuntimeAttrs);
            }
            lvWebRuntimeAttrs.put(name, value);
            return true;
        }
        return false;
    }
    
    /**
     * Returns null for models that are not BaseMetaData, when there is no "lvweb" map, or when the
     * name is absent.
     */
    public static String get(BaseModel data, String name) {
        if (data instanceof BaseMetaData) {
            BaseMetaData metaData = (BaseMetaData)data;
            Map<String, String> lvWebRuntimeAttrs = (Map<String, String>)metaData.getAttribute("lvweb");
            if (lvWebRuntimeAttrs == null) {
                return null;
            }
            return lvWebRuntimeAttrs.get(name);
        }
        return null;
    }
    
    public static boolean remove(BaseModel data, String name) {
        if (data instanceof BaseMetaData) {
            BaseMetaData metaData = (BaseMetaData)data;
            Map<String, String> lvWebRuntimeAttrs = (Map<String, String>)metaData.getAttribute("lvweb");
            if (lvWebRuntimeAttrs != null) {
                boolean removed = (lvWebRuntimeAttrs.remove(name) != null);
                // The map is dropped once it is empty, so models without runtime attributes carry
                // no empty "lvweb" entry.
                if (lvWebRuntimeAttrs.isEmpty()) {
                    metaData.removeAttribute("lvweb");
                }
                return removed;
            }
        }
        return false;
    }
    
    public static boolean removeAll(BaseModel data) {
        boolean removed = false;
        
        if (data instanceof BaseMetaData) {
            BaseMetaData metaData = (BaseMetaData)data;
            Map<String, String> lvWebRuntimeAttrs = (Map<String, String>)metaData.getAttribute("lvweb");
            if (lvWebRuntimeAttrs != null) {
                // Names not in ALL_ATTRS stay, and then the "lvweb" map is kept.
                for(String attr : ALL_ATTRS) {
                    if(lvWebRuntimeAttrs.remove(attr) != null) {
                        removed = true;
                    }
                }
                if (lvWebRuntimeAttrs.isEmpty()) {
                    metaData.removeAttribute("lvweb");
                }
            }
        }
        return removed;
    }
}
