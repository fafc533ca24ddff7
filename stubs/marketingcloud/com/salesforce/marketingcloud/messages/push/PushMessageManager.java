/*
 * Stand-in for the Salesforce Marketing Cloud SDK, which is not served to this build. Only the
 * members the app calls are here; nothing talks to the vendor's servers.
 */
package com.salesforce.marketingcloud.messages.push;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.salesforce.marketingcloud.notifications.NotificationManager;
import com.salesforce.marketingcloud.notifications.NotificationMessage;

import java.util.Map;

/**
 * Keeps the push token handed to it and the push-enabled flag, and takes the marketing messages
 * among the received push messages (those whose data carries the "_m" message id). A marketing
 * message's data (title, alert, url) is shown as a notification made by the app's builder.
 */
public final class PushMessageManager {
    private String pushToken;
    private boolean pushEnabled = true;
    private RemoteMessage lastMessage;
    private Context context;
    private NotificationManager.NotificationBuilder notificationBuilder;

    public void setNotificationBuilder(Context context, NotificationManager.NotificationBuilder notificationBuilder) {
        this.context = context;
        this.notificationBuilder = notificationBuilder;
    }

    public void setPushToken(String token) {
        this.pushToken = token;
    }

    public String getPushToken() {
        return pushToken;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public void enablePush() {
        pushEnabled = true;
    }

    public void disablePush() {
        pushEnabled = false;
    }

    /** True when the message is a marketing message and push is enabled; such a message is kept. */
    public boolean handleMessage(RemoteMessage message) {
        if (message == null || !pushEnabled) {
            return false;
        }
        Map<String, String> data = message.getData();
        if (data == null || !data.containsKey("_m")) {
            return false;
        }
        lastMessage = message;
        if (notificationBuilder != null) {
            NotificationMessage notificationMessage = new NotificationMessage();
            notificationMessage.title = data.get("title");
            notificationMessage.alert = data.get("alert");
            notificationMessage.url = data.get("url");
            NotificationCompat.Builder builder = notificationBuilder.setupNotificationBuilder(context, notificationMessage);
            ((android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(data.get("_m").hashCode(), builder.build());
        }
        return true;
    }

    public RemoteMessage getLastMessage() {
        return lastMessage;
    }
}
