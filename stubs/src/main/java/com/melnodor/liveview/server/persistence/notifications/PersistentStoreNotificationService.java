// Stand-in for the host server's class com.melnodor.liveview.server.persistence.notifications.PersistentStoreNotificationService.
package com.melnodor.liveview.server.persistence.notifications;

/**
 * Carries store changes between the nodes of a cluster. Here a process is a single node: a change
 * announced with notify() has no other node to reach, so no registered listener is ever called.
 */
public class PersistentStoreNotificationService {

    private static final PersistentStoreNotificationService INSTANCE = new PersistentStoreNotificationService();

    public static PersistentStoreNotificationService getInstance() {
        return INSTANCE;
    }

    /**
     * The listener would hear of the changes of the other nodes, of which there are none.
     */
    public void addNotificationListener(String resourceType, NotificationListener listener) {
    }

    /**
     * Announces a change made on this node to the other nodes, of which there are none.
     *
     * @param resourceId the changed resource, or null for a change of the whole store
     */
    public void notify(Notification.TYPE type, String resourceType, String resourceId) {
    }
}
