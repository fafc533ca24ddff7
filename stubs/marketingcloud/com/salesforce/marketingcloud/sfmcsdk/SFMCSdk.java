/*
 * Stand-in for the Salesforce Marketing Cloud SDK, which is not served to this build. Only the
 * members the app calls are here; nothing talks to the vendor's servers.
 */
package com.salesforce.marketingcloud.sfmcsdk;

import android.content.Context;

import com.salesforce.marketingcloud.messages.push.PushMessageManager;
import com.salesforce.marketingcloud.notifications.NotificationManager;
import com.salesforce.marketingcloud.sfmcsdk.components.identity.Identity;
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleInterface;
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleReadyListener;

/**
 * The SDK entry point: one process-wide instance, handed at once to every requestSdk listener.
 */
public final class SFMCSdk {
    private static SFMCSdk instance;

    private final Identity identity = new Identity();
    private final PushMessageManager pushMessageManager = new PushMessageManager();
    private final PushModuleInterface pushModule = new PushModuleInterface() {
        @Override
        public PushMessageManager getPushMessageManager() {
            return pushMessageManager;
        }
    };

    private SFMCSdk() {
    }

    public static void requestSdk(SFMCSdkReadyListener listener) {
        SFMCSdk sdk;
        synchronized (SFMCSdk.class) {
            if (instance == null) {
                instance = new SFMCSdk();
            }
            sdk = instance;
        }
        listener.ready(sdk);
    }

    /** Configures the SDK at app start with the app's builder of the marketing messages' notifications. */
    public static void configure(Context context, NotificationManager.NotificationBuilder notificationBuilder) {
        requestSdk(sdk -> sdk.pushMessageManager.setNotificationBuilder(context.getApplicationContext(), notificationBuilder));
    }

    public Identity getIdentity() {
        return identity;
    }

    /** Hands the push module to the listener. */
    public void mp(PushModuleReadyListener listener) {
        listener.ready(pushModule);
    }
}
