/*
 * Hosts a WebView screen that loads a URL taken from the fragment arguments or from saved state,
 * and matches that URL to a ScreenPage. For the news and top pages it can start a location lookup,
 * and the resulting coordinates are passed into the page's JavaScript. onViewReady sets up the
 * WebView (no cache, JavaScript and DOM storage on, app user-agent suffix) and reloads any URL it
 * already has. onInitData then resolves currentPage, installs the JavaScript bridge and the URL
 * client, and loads the page. isPageAllowed starts the LocationTask, whose result returns through
 * onResult to refreshCampaign.
 */
package jp.co.evvario.jrepoint.controller;

import app.base.PermissionChromeClient;
import app.base.UrlLoadingClient;
import app.base.WebBarcodeBridge;
import app.base.WebPageFragment;

import location.LocationTask;

import app.api2.ResultCallback;
import app.data.LocationResult;
import app.network.ScreenPage;
import app.util2.AppUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import jp.co.evvario.jrepoint.R;

import kotlin.jvm.internal.Intrinsics;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Location results from the LocationTask started in isPageAllowed arrive here through the
 * ResultCallback onResult.
 */
public class WebMainFragment
        extends WebPageFragment implements ResultCallback {

    /**
     * onViewReady fills this from the "url" argument and onInitData from saved state;
     * isPageAllowed may overwrite it with a page's own url.
     */
    public String url;
    /**
     * Stays WEB until onInitData finds a ScreenPage whose url equals url; loadData compares it
     * with its target page.
     */
    public ScreenPage currentPage;
    public boolean needsReload;

    public String reviewFlag = "0";
    /**
     * Empty by default, so loadData falls through to its reload checks until something stores an
     * address here.
     */
    public String pendingUrl = "";

    // The page this one came from, recorded when back goes through the web history.
    public String previousUrl;
    // Set on the password registration page; the next finished load checks for the completion page.
    public boolean passwordPageOpened;
    // Page to return to after the second password screen, taken from its service_url.
    public String serviceUrl = "";

    /**
     * Finishes the host screen with the given result code.
     */
    public final void openPage(int code) {
        finishWithResult(code);
    }

    /**
     * Opens a link in its own screen or in the browser.
     */
    public final void openUrl(String link) {
        openLink(link);
    }

    /**
     * Drops the progress shown while the password pages load.
     */
    public final void resetPage() {
        hideProgress();
    }

    public WebMainFragment() {
        super();
        currentPage = ScreenPage.WEB;
    }

    /**
     * Only NEWS_TOP, NEWS_CAMPAIGN, NEWS_SHOP and TOP pass. For these, url is replaced even when
     * the method then returns false. True is returned only when a member number is stored and a
     * location lookup has been started.
     */
    public final boolean isPageAllowed(ScreenPage page) {
        if (page == ScreenPage.NEWS_TOP
                || page == ScreenPage.NEWS_CAMPAIGN
                || page == ScreenPage.NEWS_SHOP
                || page == ScreenPage.TOP) {
            switch (page) {
                case TOP:
                    // Keep a URL that already selects a tab
                    if (url == null || url.isEmpty() || !url.contains("tab=")) {
                        url = page.url;
                    }
                    break;
                default:
                    url = page.url;
                    break;
            }
            String memberNumber = AppUtils.getMemberNumber(getContext());
            if (!StringUtils.isEmpty(memberNumber)) {
                // This fragment is the callback, so the coordinates end up in refreshCampaign
                // through onResult.
                new LocationTask(getContext(), this, this).start();
                return true;
            }
        }
        return false;
    }

    /**
     * clearCache(true) also removes disk-cached files, so the reload done through initSafely
     * cannot be served stale content.
     */
    public final void reloadUrl(String url) {
        this.url = url;
        if (webView != null) {
            webView.clearCache(true);
        }
        initSafely(null);
    }

    /**
     * The coordinates are embedded as quoted strings. A result at 35.6, 139.7 gives
     * refreshCampaign('35.6','139.7'), and a null result gives refreshCampaign('null','null').
     */
    public final void refreshCampaign(LocationResult result) {
        Object lat = result != null ? result.latitude : null;
        Object lon = result != null ? result.longitude : null;
        String js = "refreshCampaign('" + lat + "','" + lon + "')";
        if (webView != null) {
            webView.evaluateJavascript(js, null);
        }
    }

    @Override
    public void onViewReady(Bundle savedInstanceState) {
        View rootView = getView();
        // Without a root view there is no WebView to configure, so setup is skipped entirely.
        if (rootView == null) return;

        Bundle args = getArguments();
        if (args != null) {
            String argUrl = args.getString("url");
            if (!StringUtils.isEmpty(argUrl)) {
                url = args.getString("url");
            }
        }

        webView = rootView.findViewById(R.id.jrepoint_web_view_fragment);
        WebSettings settings = webView != null ? webView.getSettings() : null;

        if (webView != null) webView.clearCache(true);

        if (settings != null) settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (settings != null) settings.setJavaScriptEnabled(true);
        if (settings != null) settings.setDomStorageEnabled(true);
        if (settings != null) settings.setBuiltInZoomControls(true);
        if (settings != null) settings.setDisplayZoomControls(false);

        String userAgent = settings != null ? settings.getUserAgentString() : null;
        if (StringUtils.isEmpty(userAgent)) {
            if (settings != null)
                settings.setUserAgentString(" jrepointapp");
        } else {
            // userAgent is only non-empty when settings exists, so settings is not null here. The
            // contains check keeps repeated setup from appending the suffix twice.
            if (!userAgent.contains(" jrepointapp"))
                settings.setUserAgentString(userAgent + " jrepointapp");
        }

        if (webView != null) webView.setWebChromeClient(new PermissionChromeClient(0));

        // With no url yet, nothing loads here and onInitData does the first load.
        if (!StringUtils.isEmpty(url)) {
            reloadUrl(url);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_main, container, false);
    }

    @Override
    public void onInitData(Bundle savedInstanceState) {
        ScreenPage page = ScreenPage.WEB;
        if (savedInstanceState != null) {
            url = savedInstanceState.getString("url");
        }

        String normalizedUrl = url != null
                ? url.replace("https://www2.point-app.example", "https://www2.point-app.example")
                : null;

        // page becomes the first ScreenPage whose url matches exactly, case-sensitively. With no
        // match it stays WEB.
        for (ScreenPage value : ScreenPage.values()) {
            if (value.url != null) {
                if (Strings.CS.equals(normalizedUrl, value.url)) {
                    page = value;
                    break;
                }
            }
        }

        currentPage = page;

        if (webView != null) {
            // A JavaScript interface only becomes visible to a page loaded after it is added, so
            // it is installed before loadUrl below.
            webView.addJavascriptInterface(new WebBarcodeBridge(this), "HtmlViewer");
        }
        if (webView != null) {
            webView.setWebViewClient(new UrlLoadingClient(0, this));
        }

        if (StringUtils.isEmpty(url)) {
            // about:blank keeps loadUrl from being given an empty address.
            url = "about:blank";
        }
        if (webView != null) webView.loadUrl(String.valueOf(url));
    }

    @Override
    public void onResult(LocationResult result) {
        refreshCampaign(result);
    }

    /**
     * A non-empty pendingUrl always wins. Otherwise the page is reloaded only when currentPage is the
     * target page, or when url is exactly the point-log address.
     */
    @Override
    public final void loadData() {
        ScreenPage target = null;
        for (ScreenPage value : ScreenPage.values()) {
            // Keeps the last value with ordinal 47. If the enum has fewer values, target stays
            // null and checkNotNull throws.
            if (value.ordinal() == 47) {
                target = value;
            }
        }

        Intrinsics.checkNotNull(target);

        if (StringUtils.isNotEmpty(pendingUrl)) {
            if (webView != null) webView.loadUrl(pendingUrl);
        } else {
            String currentUrl = currentPage != null ? currentPage.url : null;
            // StringUtils.equals treats two nulls as equal, so a null currentPage matches only a
            // target whose url is also null.
            if (!StringUtils.equals(currentUrl, target.url)) {
                if (Strings.CS.equals(url, "https://www2.point-app.example/member/app-pointlog/")) {
                    reloadUrl(url);
                }
            } else {
                reloadUrl(url);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
    }
}
