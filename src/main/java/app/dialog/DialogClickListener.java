/*
 * Handles a dialog button press in one of three ways picked by type, casting owner and payload to
 * the types that branch needs. Type 0 stores a LinkRecord on the LoadingActivity, copies its icon
 * into the saved user info and continues the version check. Type 1 sends a check-in keyword, logs
 * an analytics event and cancels the dialog. Any other type asks the activity for the permissions
 * held in payload.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import app.crypto.BasicInfoLoader;

import app.base.BaseActivity;
import app.checkin.CheckinKeyFragment;
import app.crypto.BasicInfoCache;
import app.data.LinkRecord;
import app.data.UserInfo;

import kotlin.jvm.internal.Intrinsics;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.evvario.jrepoint.R;
import jp.co.evvario.jrepoint.controller.boot.LoadingActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final Object owner;
    public final int type;
    public final Object payload;

    /**
     * Arguments come in the order type, owner, payload. A mismatched owner or payload type fails
     * with ClassCastException only when the button is pressed.
     */
    public DialogClickListener(final int type, final Object owner, final Object payload) {

        this.type = type;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (type) {
            case 0: {
                LoadingActivity loadingActivity = (LoadingActivity) owner;
                Intrinsics.checkNotNullParameter(loadingActivity, "this$0");
                LinkRecord link = (LinkRecord) this.payload;
                Intrinsics.checkNotNullParameter(link, "$bean");
                loadingActivity.versionInfo = link;

                String icon = link.icon;
                BasicInfoCache basicInfoCache = BasicInfoLoader.load(loadingActivity);
                UserInfo userInfo = basicInfoCache != null ? basicInfoCache.basicData : null;
                if (userInfo != null) {
                    // The link's icon string goes into areaStayTime. With no stored user info,
                    // nothing is copied.
                    userInfo.areaStayTime = icon;
                }

                if (basicInfoCache != null) {
                    // Saves whenever a cache exists, even if its basic data is null, and the
                    // version check below runs either way.
                    basicInfoCache.saveBasic(loadingActivity, userInfo);
                }

                loadingActivity.checkVersionThenProceed();
                return;
            }
            case 1: {
                CheckinKeyFragment fragment = (CheckinKeyFragment) this.owner;
                Intrinsics.checkNotNullParameter(fragment, "this$0");
                fragment.keyword = (String) this.payload;
                fragment.startCheckinKeyLoader();
                // LinkedHashMap keeps insertion order, so the bundle receives event name, station
                // and action in that order. A null station name is sent as an empty string.
                LinkedHashMap<String, String> params = new LinkedHashMap<>();
                String eventNameKey = fragment.getString(R.string.ga4_event_name);
                Intrinsics.checkNotNullExpressionValue(eventNameKey, "getString(R.string.ga4_event_name)");
                String eventNameValue = fragment.getString(R.string.ga4_event_checkin_key);
                Intrinsics.checkNotNullExpressionValue(eventNameValue, "getString(R.string.ga4_event_checkin_key)");
                params.put(eventNameKey, eventNameValue);
                String stationKey = fragment.getString(R.string.ga4_param2_checkin_key_name);
                Intrinsics.checkNotNullExpressionValue(stationKey, "getString(R.string.ga4_param2_checkin_key_name)");
                String stationName = fragment.stationName;
                params.put(stationKey, stationName == null ? "" : stationName);
                String actionKey = fragment.getString(R.string.ga4_param3_checkin_key_name);
                Intrinsics.checkNotNullExpressionValue(actionKey, "getString(R.string.ga4_param3_checkin_key_name)");
                String actionValue = fragment.getString(R.string.ga4_param3_checkin_key_value_send);
                Intrinsics.checkNotNullExpressionValue(actionValue, "getString(R.string.ga4_p\u20263_checkin_key_value_send)");
                params.put(actionKey, actionValue);
                // The same resource supplies both the event name passed to logEvent and the value
                // stored under the event-name parameter.
                String eventName = fragment.getString(R.string.ga4_event_checkin_key);
                Intrinsics.checkNotNullExpressionValue(eventName, "getString(R.string.ga4_event_checkin_key)");
                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(fragment.requireContext());
                Bundle bundle = new Bundle();

                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    Intrinsics.checkNotNullParameter(key, "key");
                    Intrinsics.checkNotNullParameter(value, "value");
                    bundle.putString(key, value);
                }
                analytics.logEvent(eventName, bundle);
                // Only this branch cancels the dialog itself.
                dialog.cancel();
                return;
            }
            // Request code 12345 is the value the activity's permission-result callback receives
            // back with the outcome.
            default:
                ((BaseActivity) this.owner).requestPermissions((String[]) this.payload, 12345);
        }
    }
}
