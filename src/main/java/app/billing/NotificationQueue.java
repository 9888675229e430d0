/*
 * Keeps a first-in-first-out list of in-app notifications received through EventBus and announces
 * the one at its head. onEvent appends an item and posts NotificationAdded for the head. dismiss
 * posts NotificationClear, removes the item and announces the next head, if there is one. Events
 * arrive only after getInstance has registered the singleton.
 */
package app.billing;

import at.meldalin.quatscha.views.InAppNotificationView;

import app.events.NotificationAdded;
import app.events.NotificationClear;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;

public class NotificationQueue {


    private static NotificationQueue instance;

    /**
     * Static, so entries outlive any instance until reset is called. Access is guarded by
     * synchronizing on the list itself.
     */
    private static final ArrayList<InAppNotificationView.InAppNotification> items = new ArrayList<InAppNotificationView.InAppNotification>();

    private NotificationQueue() {

    }

    public static void reset() {
        items.clear();
        if (instance != null) {
            EventBus.getDefault().unregister(instance);
        }
        instance = null;
    }

    public static NotificationQueue getInstance() {

        if (instance == null) {
            instance = new NotificationQueue();
            EventBus.getDefault().register(instance);
        }

        return instance;
    }

    public InAppNotificationView.InAppNotification getFirst() {
        synchronized (items) {
            if (items.size() > 0) {
                return items.get(0);
            }
            return null;
        }
    }

    /**
     * Drops an item silently, without the events that dismiss posts.
     */
    public void remove(InAppNotificationView.InAppNotification notification) {
        synchronized (items) {
            items.remove(notification);
        }
    }

    public void dismiss(InAppNotificationView.InAppNotification notification) {
        synchronized (items) {
            {
                EventBus.getDefault().post(new NotificationClear());
                items.remove(notification);

                if (items.size() > 0) {
                    EventBus.getDefault().post(new NotificationAdded(items.get(0)));
                }
            }
        }
    }

    public void onEvent(InAppNotificationView.InAppNotification notification) {
        synchronized (items) {
            {
                items.add(notification);
                // Posts the head, not the new item, so a notification added behind another
                // re-announces the one already at the head.
                EventBus.getDefault().post(new NotificationAdded(items.get(0)));
            }
        }
    }
}
