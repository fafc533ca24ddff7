/*
 * Shows an event check-in web page while the device location is looked up, mapped to the nearest
 * station, and pushed into the page through JavaScript together with any scanned QR code.
 * onViewReady (when the host activity's request code is 76) or onInitData (from saved state) loads
 * the url with a mode-3 UrlLoadingClient and starts a LocationTask. Each onResult updates the page
 * and, under the same request code, posts dispatchTask on the main-thread handler 15 seconds
 * later. cancelRequests removes anything posted. The accessors at the end expose station code,
 * scanned code, page-loaded flag and the barcode launcher.
 */
package jp.co.evvario.jrepoint.controller.checkin;

import app.messaging.MultiCallback;

import app.base.BaseActivity;
import app.base.BaseFragment;
import app.base.DelayedTask;
import app.base.UrlLoadingClient;

import app.strings.StringConcat;

import location.LocationTask;

import app.api2.ResultCallback;
import app.data.LocationResult;
import app.data.SampleRecord;
import app.network.WebHelper;
import app.util2.AppUtils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import jp.co.evvario.jrepoint.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class EventCheckinFragment
        extends BaseFragment implements ResultCallback {

    public final ActivityResultLauncher barcodeLauncher;
    /**
     * Starts true; onResult clears it and sets it again only when it posts dispatchTask. loadData
     * and cancelRequests also set it.
     */
    public boolean locating;
    /**
     * updateStationCd is sent for a found station only while this is true, and onViewReady resets
     * it to false.
     */
    public boolean watchStation;
    public final Handler handler;
    public final DelayedTask dispatchTask;
    /**
     * A scanned code waiting for a successful single-station result. It is sent once through
     * qrCodeGet and then cleared.
     */
    public String pendingQrCode;
    public String url;
    public WebView webView;
    public SampleRecord selectedStation;
    public LocationTask locationTask;
    /**
     * The last station code sent to the page, used to avoid sending the same code twice in a row.
     */
    public String lastStationCd = "";
    // Set in createView; onViewReady and onInitData build the LocationTask with it.
    public Context context;

    public EventCheckinFragment() {
        super();
        locating = true;
        handler = new Handler(Looper.getMainLooper());
        pendingQrCode = "";
        dispatchTask = new DelayedTask(5, this);
        // registerForActivityResult has to be called while the fragment is being created, so the
        // launcher is registered in the constructor.
        ActivityResultLauncher launcher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new MultiCallback(2, this)
        );
        Intrinsics.checkNotNullExpressionValue(launcher, "registerForActivityResul\u2026}\n            }\n        }");
        barcodeLauncher = launcher;
    }

    @Override
    public void onResult(LocationResult result) {
        locating = false;

        if (result.retCd == 0) {
            double lat = result.latitude;
            double lng = result.longitude;
            // A found station requires exactly one element in the list; an empty or longer list
            // sends an empty station code.
            ArrayList<SampleRecord> stations = AppUtils.getNearbyStations(context, lat, lng, 1);
            if (stations.size() == 1) {
                SampleRecord station = stations.get(0);
                SampleRecord current = selectedStation;
                if (!StringUtils.equals(current != null ? current.id : null, station != null ? station.id : null)) {
                    selectedStation = station;
                }

                // With lastStationCd "A01" and the nearest station again "A01", nothing is sent. A
                // change to "B02" sends updateStationCd('B02') and stores "B02".
                if (watchStation && !Intrinsics.areEqual(lastStationCd, selectedStation != null ? selectedStation.id : null)) {
                    String code = selectedStation != null ? selectedStation.id : null;
                    Intrinsics.checkNotNull(code);
                    lastStationCd = code;
                    String script = StringConcat.concat("updateStationCd('", code, "')");
                    if (webView != null) webView.evaluateJavascript(script, null);
                }

                if (StringUtils.isNotEmpty(pendingQrCode)) {
                    // Escaping for an ECMAScript literal keeps quotes or backslashes in the
                    // scanned text from breaking the quoted argument.
                    String script = StringConcat.concat("qrCodeGet('", StringEscapeUtils.escapeEcmaScript(pendingQrCode), "')");
                    if (webView != null) webView.evaluateJavascript(script, null);
                    pendingQrCode = "";
                }
            } else {
                if (webView != null) webView.evaluateJavascript("updateStationCd('')", null);
            }
        } else {
            // Any retCd other than 0, including the -1 built when a permission is refused, clears
            // the station and blanks the code in the page.
            selectedStation = null;
            if (webView != null) webView.evaluateJavascript("updateStationCd('')", null);
        }

        if (!locating) {
            BaseActivity activity = baseActivity;
            // Results keep being scheduled only while the host activity's request code is 76;
            // otherwise the lookup stops after this result.
            if (activity != null && activity.requestCode == 76) {
                locating = true;
                handler.postDelayed(dispatchTask, 15000L);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean empty = grantResults.length == 0;
        // An empty result array or a denial is reported as a failed location result, so the page
        // shows no station. Only a grant for code 12345 repeats the request; grants for other
        // codes do nothing.
        if (empty || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            LocationResult result = new LocationResult();
            result.retCd = -1;
            onResult(result);
        } else if (requestCode == 12345) {
            // locationTask exists only after onViewReady or onInitData created it; before that
            // this path throws.
            if (locationTask == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_locationTask");
                throw null;
            }
            locationTask.request();
        }
    }

    @Override
    public void onViewReady(Bundle savedInstanceState) {
        View rootView = getView();
        webView = WebHelper.setupWebView(rootView);
        watchStation = false;

        Bundle args = getArguments();
        if (args != null) {
            String argUrl = args.getString("url");
            if (!StringUtils.isEmpty(argUrl)) {
                url = args.getString("url");
            }
        }

        BaseActivity activity = baseActivity;
        // Loading and location lookups begin here only for request code 76; otherwise the WebView
        // stays empty until onInitData runs.
        if (activity != null && activity.requestCode == 76) {
            WebView wv = webView;
            if (wv != null) wv.setWebViewClient(new UrlLoadingClient(3, this));

            String targetUrl = url;
            // String.valueOf turns a null url into the text "null" rather than passing null to
            // loadUrl.
            if (webView != null) webView.loadUrl(String.valueOf(targetUrl));
            locationTask = new LocationTask(context, this, this);
            locationTask.start();
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        context = requireContext();
        return inflater != null
                ? inflater.inflate(R.layout.fragment_web_event_checkin, container, false)
                : null;
    }

    @Override
    public void onInitData(Bundle savedInstanceState) {
        // Acts only when saved state holds a non-empty url. It then loads that url and starts a
        // fresh LocationTask, without the request-code check done in onViewReady.
        if (savedInstanceState == null) return;

        String argUrl = savedInstanceState.getString("url");
        if (StringUtils.isEmpty(argUrl)) return;

        String newUrl = argUrl; // URL for incoming navigation
        String existingUrl = url;
        boolean changed = existingUrl == null || !StringUtils.equals(newUrl, existingUrl);
        if (changed) {
            url = newUrl;
        }

        WebView wv = webView;
        if (wv != null) wv.setWebViewClient(new UrlLoadingClient(3, this));

        String finalUrl = url;
        if (webView != null) webView.loadUrl(String.valueOf(finalUrl));
        locationTask = new LocationTask(context, this, this);
        locationTask.start();
    }

    /**
     * Restarts the task created during view setup; it throws if neither onViewReady nor onInitData
     * has made one.
     */
    @Override
    public void loadData() {
        locating = true;
        if (locationTask != null) {
            locationTask.start();
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("_locationTask");
            throw null;
        }
    }

    // The names UrlLoadingClient (mode 3) uses for this screen's state.
    public SampleRecord getCSearch() {
        return selectedStation;
    }

    public String getStationCd() {
        return lastStationCd;
    }

    public void setStationCd(String stationCd) {
        lastStationCd = stationCd;
    }

    public String getScannedCode() {
        return pendingQrCode;
    }

    public void setScannedCode(String code) {
        pendingQrCode = code;
    }

    public ActivityResultLauncher getQrLauncher() {
        return barcodeLauncher;
    }

    // A finished page load turns the station updates on.
    public boolean getPageLoaded() {
        return watchStation;
    }

    public void setPageLoaded(boolean loaded) {
        watchStation = loaded;
    }

    @Override
    public void cancelRequests() {
        locating = true;
        // Passing null removes every pending callback and message on the handler, including a
        // scheduled dispatchTask.
        handler.removeCallbacksAndMessages(null);
    }
}
