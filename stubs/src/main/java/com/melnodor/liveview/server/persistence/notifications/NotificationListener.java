// Stand-in for the host server's class com.melnodor.liveview.server.persistence.notifications.NotificationListener.
package com.melnodor.liveview.server.persistence.notifications;

/**
 * Receives the notifications of one resource type from the other nodes.
 */
public interface NotificationListener {

    void onNotification(Notification notification);
}
