// Stand-in for the host server's class com.melnodor.liveview.server.persistence.model.GenericBaseModel.
package com.melnodor.liveview.server.persistence.model;

/**
 * A BaseModel carrying any content: an object, or its serialized bytes as stored.
 */
public class GenericBaseModel extends BaseModel {

    private static final long serialVersionUID = 1L;

    private Object content;

    public GenericBaseModel(Long id) {
        super(id);
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }
}
