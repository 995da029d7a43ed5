// Stand-in for the host server's class com.melnodor.liveview.server.persistence.model.StorageTransactionalModel.
package com.melnodor.liveview.server.persistence.model;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Managed;

/**
 * The managed object a DTM store keeps one resource in: its GUID, author, dates and serialized
 * content. Subclasses add the resource's system fields as public fields of the same names.
 * Constructing one inside a transaction stores it.
 */
@Managed
public abstract class StorageTransactionalModel extends ManagedObject {

    public String id;
    public String author;
    public Long createdDate;
    public Long modifiedDate;
    public byte[] content;

    protected StorageTransactionalModel(String id) {
        this.id = id;
    }
}
