// Stand-in for the host server's class com.melnodor.liveview.server.persistence.notifications.PersistentStoreNotificationService.
package com.melnodor.liveview.server.persistence.notifications;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Carries store changes between the nodes of a cluster. A node announces its own changes with
 * notify(); they are delivered, on the announcing thread, to the listeners that the OTHER nodes
 * registered for the resource type, never back to the announcing node (which has told its own
 * listeners already).
 * <p>
 * getInstance() is this process's node, named by the system property liveview.node.name (default
 * "local"). A process is one node, so its notifications reach no one unless another node is
 * created with the public constructor (as a test does to act as a second node).
 */
public class PersistentStoreNotificationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PersistentStoreNotificationService.class);

    /** Every node of the process's cluster. */
    private static final List<PersistentStoreNotificationService> NODES = new CopyOnWriteArrayList<PersistentStoreNotificationService>();
    private static PersistentStoreNotificationService instance;

    private final String nodeName;
    private final Map<String, List<NotificationListener>> listeners = new ConcurrentHashMap<String, List<NotificationListener>>();

    public PersistentStoreNotificationService(String nodeName) {
        if (nodeName == null) {
            throw new IllegalArgumentException("no node name given");
        }
        this.nodeName = nodeName;
        NODES.add(this);
    }

    public static synchronized PersistentStoreNotificationService getInstance() {
        if (instance == null) {
            instance = new PersistentStoreNotificationService(System.getProperty("liveview.node.name", "local"));
        }
        return instance;
    }

    public void addNotificationListener(String resourceType, NotificationListener listener) {
        listeners.computeIfAbsent(resourceType, k -> new CopyOnWriteArrayList<NotificationListener>()).add(listener);
    }

    /**
     * Announces a change made on this node to the other nodes.
     *
     * @param resourceId the changed resource, or null for a change of the whole store
     */
    public void notify(Notification.TYPE type, String resourceType, String resourceId) {
        Notification notification = new Notification(type, resourceType, resourceId, nodeName);
        for (PersistentStoreNotificationService node : NODES) {
            if (node != this) {
                node.deliver(notification);
            }
        }
    }

    /**
     * A listener's failure is logged and does not keep the notification from the others.
     */
    private void deliver(Notification notification) {
        List<NotificationListener> registered = listeners.get(notification.getResourceType());
        if (registered == null) {
            return;
        }
        for (NotificationListener listener : registered) {
            try {
                listener.onNotification(notification);
            } catch (RuntimeException e) {
                LOGGER.warn(String.format("%s could not process %s", nodeName, notification), e);
            }
        }
    }
}
