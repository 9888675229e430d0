/*
 * Carries one in-app notification as an event; its reference is set once at construction and never
 * replaced.
 */
package app.events;

import at.meldalin.quatscha.views.InAppNotificationView;

/**
 * An in-app notification was queued (NotificationQueue).
 */
public class NotificationAdded {
    public final InAppNotificationView.InAppNotification notification;

    public NotificationAdded(InAppNotificationView.InAppNotification notification) {
        this.notification = notification;
    }
}
