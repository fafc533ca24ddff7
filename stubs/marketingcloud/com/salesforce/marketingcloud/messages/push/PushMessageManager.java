/*
 * Stand-in for the Salesforce Marketing Cloud SDK, which is not served to this build. Only the
 * members the app calls are here; nothing talks to the vendor's servers.
 */
package com.salesforce.marketingcloud.messages.push;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Keeps the push token handed to it and the push-enabled flag, and takes the marketing messages
 * among the received push messages (those whose data carries the "_m" message id).
 */
public final class PushMessageManager {
    private String pushToken;
    private boolean pushEnabled = true;
    private RemoteMessage lastMessage;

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
        return true;
    }

    public RemoteMessage getLastMessage() {
        return lastMessage;
    }
}
