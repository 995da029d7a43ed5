/*
 * Abstract managed base for named models that also record an ogElemId and an ogElemModifiedDate.
 * It declares two non-unique, mutable keys, one on each field, so many stored objects can share a
 * value and a value can change after the object is created. Subclasses inherit both fields and
 * both keys. toString prints these fields together with the inherited id, name and author.
 */
package com.melnodor.liveview.server.core.dashboard.storage.sb10.dtm.model;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;

@Managed
@KeyList(keys = {
        @Key(name = "byOGElemId", fields = {"ogElemId"}, unique=false, mutable=true),
        @Key(name = "byOGElemModifiedDate", fields = {"ogElemModifiedDate"}, unique=false, mutable=true),
     })
/**
 *
 * This class keeps metadata about LiveView OG types
 * represented by subclasses.
 */
public abstract class LVWebBaseMetaDataSTM extends LVWebBaseNamedModelSTM {
    public String ogElemId;
    public Long ogElemModifiedDate;

    public LVWebBaseMetaDataSTM(String id) {
        super(id);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(LVWebBaseMetaDataSTM.class.getSimpleName()).append(" [").
            append("id=").append(id).
            append(", name=").append(name).
            append(", author=").append(author).
            append(", ogElemId=").append(ogElemId).
            append(", ogElemModifiedDate=").append(ogElemModifiedDate).
            append("]");

        return builder.toString();
    }
}
