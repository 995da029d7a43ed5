// Stand-in for the host server's class com.melnodor.liveview.server.persistence.ResourceType.
package com.melnodor.liveview.server.persistence;

import com.melnodor.liveview.server.persistence.model.BaseModel;

/**
 * A kind of resource the persistent stores keep.
 */
public interface ResourceType {

    /**
     * The name the resource's data is exported and imported under.
     */
    String getExportableName();

    /**
     * The model class the resource's stored data is read into.
     */
    Class<? extends BaseModel> getClazz();
}
