/*
 * Lazily creates one FirebaseAnalytics for the default FirebaseApp's application context, using
 * double-checked locking on INSTANCE_LOCK. Because the field is volatile, later calls skip the
 * lock.
 */
package app.analytics;

import kotlin.jvm.internal.Intrinsics;

import com.google.firebase.analytics.FirebaseAnalytics;

import com.google.firebase.FirebaseApp;

public abstract class FirebaseAnalyticsHolder {
    public static volatile FirebaseAnalytics analytics;
    public static final Object INSTANCE_LOCK = new Object();

    public static final FirebaseAnalytics getAnalytics() {
        if (analytics == null) {
            synchronized (INSTANCE_LOCK) {
                if (analytics == null) {
                    analytics = FirebaseAnalytics.getInstance(FirebaseApp.getInstance().getApplicationContext());
                }
            }
        }

        // One read of the volatile field feeds both the null check and the return.
        FirebaseAnalytics instance = analytics;
        Intrinsics.checkNotNull(instance);
        return instance;
    }
}
