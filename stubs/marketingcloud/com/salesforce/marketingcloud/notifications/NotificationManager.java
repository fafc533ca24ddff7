/*
 * Stand-in for the Salesforce Marketing Cloud SDK, which is not served to this build. Only the
 * members the app calls are here; nothing talks to the vendor's servers.
 */
package com.salesforce.marketingcloud.notifications;

import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/** The notification side of the SDK: the app supplies the builder of its notifications. */
public final class NotificationManager {
    private NotificationManager() {
    }

    /** Builds the notification of a marketing message. */
    public interface NotificationBuilder {
        NotificationCompat.Builder setupNotificationBuilder(Context context, NotificationMessage message);
    }

    /**
     * The content intent of a message's notification. The vendor wraps the app's intent to count
     * opens; with no analytics here the app's own intent is returned.
     */
    public static PendingIntent redirectIntentForAnalytics(Context context, PendingIntent pendingIntent, NotificationMessage message, boolean autoCancel) {
        return pendingIntent;
    }
}
