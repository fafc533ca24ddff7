package app.analytics;

import android.content.Context;

import app.runtime.Intrinsics;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.util2.DefaultApp;

public abstract class FirebaseAnalyticsHolder {
    public static volatile FirebaseAnalytics analytics;
    public static final Object INSTANCE_LOCK = new Object();

    /**
     * Double-checked lazy init: the volatile field is re-read under INSTANCE_LOCK, so
     * FirebaseAnalytics.getInstance runs in only one thread even when several call this first at
     * once.
     */
    public static final FirebaseAnalytics getAnalytics() {
        if (analytics == null) {
            synchronized (INSTANCE_LOCK) {

                if (analytics == null) {
                    DefaultApp d = DefaultApp.getInstance();
                    d.ensureActive();
                    Context appContext = d.applicationContext;

                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(appContext);
                    analytics = firebaseAnalytics;
                }

            }
        }

        FirebaseAnalytics instance = analytics;
        Intrinsics.checkNotNull(instance);
        return instance;
    }
}
