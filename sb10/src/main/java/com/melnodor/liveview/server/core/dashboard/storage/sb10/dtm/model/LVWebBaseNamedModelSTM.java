package com.melnodor.liveview.server.core.dashboard.storage.sb10.dtm.model;

import com.kabira.platform.annotation.Managed;

/**
 *
 * Keeps the system fields of BaseNamedModel. The description is stored under the schema name
 * "description" (the model's desc property).
 */
@Managed
public abstract class LVWebBaseNamedModelSTM extends LVWebBaseModelSTM {
    public String name;
    public String description;
    public String tags;

    public LVWebBaseNamedModelSTM(String id) {
        super(id);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName()).append(" [").
            append("id=").append(id).
            append(", name=").append(name).
            append(", author=").append(author).
            append(", tags=").append(tags).
            append("]");

        return builder.toString();
    }
}
