/*
 * Shows a secret check-in web page and answers it with the nearest station id taken from the
 * device location. onViewReady sets up the WebView with a UrlLoadingClient in mode 4 and picks the
 * URL: the "service_url" argument, cut at its query when error_session is "1", or a fixed default.
 * It then creates the LocationTask. Location outcomes reach onResult, which calls the page's
 * secretCheckIn function with a station id or an empty string. The permission callback either
 * starts the location task or sends a failure result to onResult.
 */
package app.checkin;

import app.base.BaseFragment;
import app.base.UrlLoadingClient;
import app.strings.StringConcat;
import location.LocationTask;
import app.api2.ResultCallback;
import app.data.LocationResult;
import app.data.SampleRecord;
import app.util2.AppUtils;
import app.network.WebHelper;
import app.network.NetworkUtils;
import org.apache.commons.lang3.StringUtils;
import app.strings.EmptyCheck;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import jp.co.evvario.jrepoint.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Objects;
import java.util.stream.Stream;

public class SecretCheckInFragment extends BaseFragment implements ResultCallback {
    public LocationTask _locationTask;
    public WebView webView;
    /**
     * Set to true in onViewReady only when the error_session query value equals "1"; otherwise it
     * stays false.
     */
    public boolean hasErrorSession;

    // The names UrlLoadingClient (mode 4) uses for the location task and the error-session flag.
    public LocationTask getLocationTask() {
        return _locationTask;
    }

    public boolean getSessionActive() {
        return hasErrorSession;
    }

    public void setSessionActive(boolean active) {
        hasErrorSession = active;
    }

    @Override
    public final void onResult(LocationResult locationResult) {
        // The id of the single nearest station is passed to the page, or an empty string when none is found
        String str = "";
        // A retCd of 0 means a location was obtained; any other value, including the -1 sent on
        // denied permission, leaves the id empty.
        if (locationResult.retCd == 0) {
            ArrayList<SampleRecord> nearbyStations = AppUtils.getNearbyStations(requireContext(), locationResult.latitude, locationResult.longitude, 1);
            // Only a list of exactly one non-null record whose id is non-null yields an id; an
            // empty list leaves str as "".
            if (nearbyStations.size() == 1 && nearbyStations.get(0) != null) {
                SampleRecord firstRecord = nearbyStations.get(0);
                if ((firstRecord != null ? firstRecord.id : null) != null) {
                    SampleRecord sampleRecord = nearbyStations.get(0);
                    Intrinsics.checkNotNull(sampleRecord);
                    str = sampleRecord.id;
                    Intrinsics.checkNotNull(str);
                }
            }
        }
        // For example, an id of "123" gives the script secretCheckIn('123'), and no station gives
        // secretCheckIn('').
        String script = StringConcat.concat("secretCheckIn('", str, "')");
        WebView webView = this.webView;
        // webView stays null until onViewReady runs, and the script is skipped in that case.
        if (webView != null) {
            webView.evaluateJavascript(script, null);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int i, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(i, permissions, grantResults);
        // An empty grantResults array, or a first result other than 0 (PERMISSION_GRANTED), is
        // reported as a failed location, whatever the request code.
        if (grantResults.length == 0 || grantResults[0] != 0) {
            LocationResult locationResult = new LocationResult();
            locationResult.retCd = -1;
            onResult(locationResult);
        } else if (i == LocationTask.PERMISSION_REQUEST_CODE) {
            // The task is created at the end of onViewReady, so a grant that arrives before that
            // reaches the uninitialized-property exception below.
            LocationTask locationTask = this._locationTask;
            if (locationTask != null) {
                locationTask.start();
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("_locationTask");
                throw null;
            }
        }
    }

    @Override
    public final View createView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return layoutInflater != null ? layoutInflater.inflate(R.layout.fragment_checkin_pompa, viewGroup, false) : null;
    }

    @Override
    public final void releaseViews() {
        // Resets the shared retry counter in NetworkUtils whenever this fragment's views are
        // released.
        NetworkUtils.retryCount = 0;
    }

    @Override
    public final void onInitData(Bundle bundle) {
    }

    @Override
    public final void loadData() {
    }

    @Override
    public final void cancelRequests() {
    }

    @Override
    public final void onViewReady(Bundle bundle) {
        String string;
        this.webView = WebHelper.setupWebView(getView());
        WebView webView = this.webView;
        if (webView != null) {
            webView.setWebViewClient(new UrlLoadingClient(4, this));
        }
        Bundle arguments = getArguments();
        if (arguments != null) {
            String str2 = "";
            // A missing "service_url" key falls back to "".
            string = arguments.getString("service_url", "");
            if (string != null) {
                String queryParameter = Uri.parse(string).getQueryParameter("error_session");
                // A URL without an error_session parameter gives null, which Objects.toString
                // turns into "".
                str2 = Objects.toString(queryParameter, "");
                // The "%3F" to "?" replacement runs only when none of the three values matches the
                // EmptyCheck predicate.
                if (Stream.of(new Object[]{str2, "%3F", "?"}).noneMatch(new EmptyCheck())) {
                    str2 = str2.replaceAll("%3F", "?");
                }
            }
            // On an error session the query part is dropped from the URL
            if (StringUtils.equals("1", str2)) {
                this.hasErrorSession = true;
                Integer valueOf = string != null ? Integer.valueOf(string.indexOf("?")) : null;
                Intrinsics.checkNotNull(valueOf);
                if (valueOf.intValue() > -1) {
                    string = string.substring(0, valueOf.intValue());
                    Intrinsics.checkNotNullExpressionValue(string, "substring(...)");
                }
            }
        } else {
            // Without arguments the fixed default URL is used and hasErrorSession stays false.
            string = "https://www2.loyalty.example/member/secret-checkin/";
        }
        WebView webView2 = this.webView;
        if (webView2 != null) {
            // String.valueOf turns a null URL into the text "null".
            webView2.loadUrl(String.valueOf(string));
        }
        // The location task is created after the page load starts; onRequestPermissionsResult and
        // UrlLoadingClient rely on it being set.
        this._locationTask = new LocationTask(requireContext(), this, this);
    }
}
