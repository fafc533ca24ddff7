/*
 * Drives a WebView that shows a card barcode page and intercepts its custom navigations. When a
 * page finishes loading, the three stored texts go into a record. CardParser turns the record into
 * JSON, which is injected through the page's setDisplayInfo function, and in some modes the page's
 * first barcode button is then clicked. Navigations are routed by host: restart, login or the
 * login page address restart the application, and brightness toggles the screen between maximum
 * and normal. The mode also fixes the type the owner is cast to: 0 a BaseActivity, 1 a
 * WebPageFragment, and any other value a LoginActivity.
 */
package app.base;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.data.ConfigRecord;
import app.network.NetworkUtils;
import app.network.WebHelper;
import app.response.CardParser;
import jp.co.evvario.jrepoint.controller.login.LoginActivity;
import util.StringUtils;
import util.UrlMatcher;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginWebViewClient extends WebViewClient {
    public final String nameText;
    public final String numberText;
    public final String extraText;
    public final Object owner;
    /**
     * 0 and 1 route URLs through handleUrl; other values route inline in the request overload and
     * use the WebViewClient default in the string overload.
     */
    public final int mode;

    public LoginWebViewClient(Object owner, String id, String number, String name, int mode) {
        this.mode = mode;
        this.owner = owner;
        // The constructor's id, number and name arguments end up in the record's status, note and
        // expireTime fields, in that order.
        this.nameText = id;
        this.numberText = number;
        this.extraText = name;
    }

    @Override // android.webkit.WebViewClient
    public final void onPageFinished(WebView view, String url) {
        try {
            switch (this.mode) {
                case 0:
                    BaseActivity baseActivity = (BaseActivity) this.owner;
                    // In offline mode nothing is injected and the button is not clicked.
                    if (baseActivity.offlineMode) {
                        return;
                    }
                    ConfigRecord record = new ConfigRecord();
                    record.status = nameText;
                    record.note = numberText;
                    record.expireTime = extraText;
                    // Parsing the builder's output and serialising it again makes any output that
                    // is not a JSON object throw JSONException, which is rethrown below.
                    String barcodeInfo = new JSONObject(new CardParser(11).buildBarcodeJson(record)).toString();
                    if (view != null) {
                        // The JSON text is spliced in as the call's argument, giving a script of
                        // the form setDisplayInfo({...}).
                        view.evaluateJavascript("setDisplayInfo(" + barcodeInfo + ")", null);
                    }
                    if (view != null) {
                        // If the page has no element with this class, the script fails inside the
                        // page, and the null result callback leaves that unnoticed.
                        view.evaluateJavascript("javascript:document.getElementsByClassName('c-barcode-button')[0].click();", null);
                    }
                    return;
                case 1:
                    // Mode 1 only injects the display info and never clicks the button; no offline
                    // check applies.
                    ConfigRecord configRecord = new ConfigRecord();
                    configRecord.status = nameText;
                    configRecord.note = numberText;
                    configRecord.expireTime = extraText;
                    String displayInfo = new JSONObject(new CardParser(11).buildBarcodeJson(configRecord)).toString();
                    if (view != null) {
                        view.evaluateJavascript("setDisplayInfo(" + displayInfo + ")", null);
                        return;
                    }
                    return;
                default:
                    // Same as mode 0 but with no offline check, so every finished page gets the
                    // info and the click.
                    ConfigRecord configRecord2 = new ConfigRecord();
                    configRecord2.status = nameText;
                    configRecord2.note = numberText;
                    configRecord2.expireTime = extraText;
                    String loginInfo = new JSONObject(new CardParser(11).buildBarcodeJson(configRecord2)).toString();
                    if (view != null) {
                        view.evaluateJavascript("setDisplayInfo(" + loginInfo + ")", null);
                    }
                    if (view != null) {
                        view.evaluateJavascript("javascript:document.getElementsByClassName('c-barcode-button')[0].click();", null);
                        return;
                    }
                    return;
            }
        } catch (JSONException exception) {
            // sneakyThrow never returns; it rethrows the checked JSONException unchanged without
            // onPageFinished declaring it, and the throw keyword only satisfies flow analysis.
            throw sneakyThrow(exception);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Routes URLs for modes 0 and 1 and always returns true. A restart or login host, or a URL the
     * matcher accepts against the login page address, leads to an application restart. Otherwise
     * only a brightness host, or in mode 0 a show_offline_barcode host, has an effect, and every
     * other URL is consumed silently.
     */
    public boolean handleUrl(String url) {
        UrlMatcher urlMatcher = UrlMatcher.INSTANCE;
        Object owner = this.owner;
        switch (this.mode) {
            case 0:
                Uri uri = Uri.parse(url);
                if (!"restart".equals(uri.getHost())) {
                    Uri loginUri = Uri.parse(url);
                    if (loginUri == null || !"login".equals(loginUri.getHost())) {
                        if (!urlMatcher.matches(url, "https://www2.rewards.example/login")) {
                            if ("brightness".equals(uri.getHost())) {
                                BaseActivity baseActivity = (BaseActivity) owner;
                                // restored tracks maximum brightness: the first brightness URL
                                // finds it false, sets it and raises brightness, and the next one
                                // clears it and resets, so the URLs alternate.
                                if (baseActivity.restored) {
                                    baseActivity.restored = false;
                                    baseActivity.resetScreenBrightness();
                                    return true;
                                }
                                baseActivity.restored = true;
                                baseActivity.setMaxBrightness();
                            } else if ("show_offline_barcode".equals(uri.getHost())) {
                                ((BaseActivity) owner).loadWebView(false);
                            }
                            return true;
                        }
                    }
                }
                // Mode 0 and the LoginActivity routing set loginRequired before restarting; the
                // fragment path below restarts without it.
                NetworkUtils.loginRequired = true;
                BaseActivity baseActivity2 = (BaseActivity) owner;
                WebHelper.restartApplication(baseActivity2.activity);
                return true;
            default:
                Uri pageUri = Uri.parse(url);
                if (!"restart".equals(pageUri.getHost())) {
                    Uri pageLoginUri = Uri.parse(url);
                    if (pageLoginUri == null || !"login".equals(pageLoginUri.getHost())) {
                        if (!urlMatcher.matches(url, "https://www2.rewards.example/login")) {
                            if ("brightness".equals(pageUri.getHost())) {
                                WebPageFragment webPageFragment = (WebPageFragment) owner;
                                // pageLoaded acts as the fragment's brightness toggle, flipping on
                                // each brightness URL.
                                if (webPageFragment.pageLoaded) {
                                    webPageFragment.pageLoaded = false;
                                    BaseActivity baseActivity3 = webPageFragment.baseActivity;
                                    // The flag flips even when the fragment has no activity;
                                    // brightness then stays as it was and true is still returned
                                    // below.
                                    if (baseActivity3 != null) {
                                        baseActivity3.resetScreenBrightness();
                                        return true;
                                    }
                                } else {
                                    webPageFragment.pageLoaded = true;
                                    BaseActivity baseActivity4 = webPageFragment.baseActivity;
                                    if (baseActivity4 != null) {
                                        baseActivity4.setMaxBrightness();
                                        return true;
                                    }
                                }
                            }
                            return true;
                        }
                    }
                }
                WebHelper.restartApplication(((WebPageFragment) owner).baseActivity);
                return true;
        }
    }

    @Override // android.webkit.WebViewClient
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // For modes 0 and 1 every URL is handled here and never loaded by the WebView.
        switch (this.mode) {
            case 0:
                handleUrl(url);
                return true;
            case 1:
                handleUrl(url);
                return true;
            default:
                return super.shouldOverrideUrlLoading(view, url);
        }
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest webResourceRequest) {
        String url;
        switch (this.mode) {
            case 0:
                if (webResourceRequest != null) {
                    url = String.valueOf(webResourceRequest.getUrl());
                } else {
                    // same text String.valueOf gives for a null Uri
                    url = "null";
                }
                handleUrl(url);
                return true;
            case 1:
                if (webResourceRequest != null) {
                    url = String.valueOf(webResourceRequest.getUrl());
                } else {
                    url = "null";
                }
                handleUrl(url);
                return true;
            default:
                if (webResourceRequest != null) {
                    url = String.valueOf(webResourceRequest.getUrl());
                } else {
                    url = "null";
                }
                // Repeats the handleUrl mode 0 routing without show_offline_barcode, using the
                // LoginActivity's restored flag and activity.
                Uri uri = Uri.parse(url);
                if (!"restart".equals(uri.getHost())) {
                    Uri loginUri = Uri.parse(url);
                    if (loginUri == null || !"login".equals(loginUri.getHost())) {
                        if (!UrlMatcher.INSTANCE.matches(url, "https://www2.rewards.example/login")) {
                            if ("brightness".equals(uri.getHost())) {
                                LoginActivity loginActivity = (LoginActivity) this.owner;
                                if (loginActivity.restored) {
                                    loginActivity.restored = false;
                                    loginActivity.resetScreenBrightness();
                                    return true;
                                }
                                loginActivity.restored = true;
                                loginActivity.setMaxBrightness();
                            }
                            return true;
                        }
                    }
                }
                NetworkUtils.loginRequired = true;
                LoginActivity loginActivity2 = (LoginActivity) this.owner;
                WebHelper.restartApplication(loginActivity2.activity);
                return true;
        }
    }
}
