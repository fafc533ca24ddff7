/*
 * Handles clicks on a dialog, with the behavior fixed by the integer action given at construction.
 * Action 0 only finishes the check-in key fragment with result 1. Any other action first sends an
 * analytics event built from string resources and the fragment's station name, then finishes with
 * result 1. Neither branch looks at the dialog or at which button was clicked.
 */
package app.checkin;

import app.analytics.FirebaseAnalyticsHolder;
import app.base.BaseFragment;

import android.content.DialogInterface;
import android.os.Bundle;

import jp.co.evvario.jrepoint.R;

import kotlin.jvm.internal.Intrinsics;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    /**
     * A value of 0 selects the plain finish; every other value selects log-then-finish.
     */
    public final int action;
    public final CheckinKeyFragment fragment;

    public DialogClickListener(CheckinKeyFragment checkinKeyFragment, int i) {
        this.action = i;
        this.fragment = checkinKeyFragment;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.action) {
            case 0:
                BaseFragment baseFragment = this.fragment;
                Intrinsics.checkNotNullParameter(baseFragment, "this$0");
                baseFragment.finishWithResult(1);
                return;
            default:
                CheckinKeyFragment checkinFragment = this.fragment;
                Intrinsics.checkNotNullParameter(checkinFragment, "this$0");
                // Log the check-in key event before continuing
                LinkedHashMap linkedHashMap = new LinkedHashMap();
                // The first entry maps the event-name parameter key to the check-in key event
                // value.
                String string = checkinFragment.getString(R.string.ga4_event_name);
                Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.ga4_event_name)");
                String string2 = checkinFragment.getString(R.string.ga4_event_checkin_key);
                Intrinsics.checkNotNullExpressionValue(string2, "getString(R.string.ga4_event_checkin_key)");
                linkedHashMap.put(string, string2);
                String string3 = checkinFragment.getString(R.string.ga4_param2_checkin_key_name);
                Intrinsics.checkNotNullExpressionValue(string3, "getString(R.string.ga4_param2_checkin_key_name)");
                String stationName = checkinFragment.stationName;
                // A missing station name becomes an empty string so the non-null check in the
                // bundle loop below cannot throw.
                if (stationName == null) {
                    stationName = "";
                }
                linkedHashMap.put(string3, stationName);
                String string4 = checkinFragment.getString(R.string.ga4_param3_checkin_key_name);
                Intrinsics.checkNotNullExpressionValue(string4, "getString(R.string.ga4_param3_checkin_key_name)");
                String string5 = checkinFragment.getString(R.string.ga4_param3_checkin_key_value_comp);
                Intrinsics.checkNotNullExpressionValue(string5, "getString(R.string.ga4_p…3_checkin_key_value_comp)");
                linkedHashMap.put(string4, string5);
                String string6 = checkinFragment.getString(R.string.ga4_event_checkin_key);
                Intrinsics.checkNotNullExpressionValue(string6, "getString(R.string.ga4_event_checkin_key)");
                FirebaseAnalytics analytics = FirebaseAnalyticsHolder.getAnalytics();
                Bundle bundle = new Bundle();
                // LinkedHashMap keeps insertion order, so the bundle receives the three pairs in
                // the order they were put.
                for (Map.Entry entry : (Set<Map.Entry>) linkedHashMap.entrySet()) {
                    String key = (String) entry.getKey();
                    String value = (String) entry.getValue();
                    Intrinsics.checkNotNullParameter(key, "key");
                    Intrinsics.checkNotNullParameter(value, "value");
                    bundle.putString(key, value);
                }
                // The event name is the same check-in key string that was also stored under the
                // event-name key.
                analytics.logEvent(string6, bundle);
                // Finishing only after logEvent means the event is queued before the fragment
                // closes.
                checkinFragment.finishWithResult(1);
                return;
        }
    }
}
