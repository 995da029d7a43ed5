// Stand-in for the host server's class com.melnodor.liveview.server.persistence.notifications.Notification.
package com.melnodor.liveview.server.persistence.notifications;

/**
 * A change to one resource (or, for an IMPORT without resource id, to a whole store) announced by
 * the node named as originator.
 */
public class Notification {

    public enum TYPE {
        CREATE,
        UPDATE,
        DELETE,
        IMPORT
    }

    private final TYPE type;
    private final String resourceType;
    private final String resourceId;
    private final String originator;

    public Notification(TYPE type, String resourceType, String resourceId, String originator) {
        this.type = type;
        this.resourceType = resourceType;
        this.resourceId = resourceId;
        this.originator = originator;
    }

    public TYPE getType() {
        return type;
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getOriginator() {
        return originator;
    }
}
