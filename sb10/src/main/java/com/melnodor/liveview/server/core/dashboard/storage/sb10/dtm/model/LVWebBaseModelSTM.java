package com.melnodor.liveview.server.core.dashboard.storage.sb10.dtm.model;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;
import com.melnodor.liveview.server.persistence.model.StorageTransactionalModel;

/**
 * The id is the only unique key; LVWebDTMPersistentStore loads every record through "ById". The
 * author key serves the queries that select by author alone.
 */
@Managed
@KeyList(keys = {
        @Key(name = "ById", fields = {"id"}, unique = true, mutable = false, ordered = false),
        @Key(name = "byAuthor", fields = {"author"}, unique = false, mutable = true, ordered = true)
     })
/**
 *
 * Base of the managed objects that keep LiveView Web models. The system fields of BaseModel
 * (id, author, createdDate, modifiedDate) and the serialized content are the public fields
 * inherited from StorageTransactionalModel; the name of each field is the name of the system
 * field in the storage schema, since STMPropertyAccessor finds them with getField.
 */
public abstract class LVWebBaseModelSTM extends StorageTransactionalModel {

    public LVWebBaseModelSTM(String id) {
        super(id);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName()).append(" [").
            append("id=").append(id).
            append(", author=").append(author).
            append(", createdDate=").append(createdDate).
            append(", modifiedDate=").append(modifiedDate).
            append("]");

        return builder.toString();
    }
}
