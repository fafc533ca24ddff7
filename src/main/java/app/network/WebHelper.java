package app.network;

import app.analytics.FirebaseAnalyticsHolder;
import app.base.BaseActivity;
import app.data.LoginBean;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Objects;
import java.util.stream.Stream;

import jp.co.evvario.jrepoint.controller.boot.StartActivity;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public final class WebHelper {
    public static String appVersion;

    public static boolean loggedIn;

    public static String memberId;

    /**
     * Filled from bean.userId and also passed to setUserId, so it becomes the analytics user
     * identifier as well as a user property.
     */
    public static String email;

    public static String nickname;

    public static String gender;

    public static String age;

    public static String region;

    public static String postalCode;

    public static String address;

    public static String pointCardRegistered;

    public static String pointsTotal;

    public static String pointsMonthly;

    public static String pointsExpiring;

    public static String mobileNumber;

    public static String hasDiscountCard;

    public static String receivesNews;

    public static String displayResolution;

    public static String appendQuery(String baseUrl, String query) {
        String str;
        if (baseUrl != null) {
            str = "?";
            if (baseUrl.indexOf("?") != -1) {
                str = "&";
            }
        } else {
            str = "&";
        }
        return baseUrl + str + query;
    }

    public static String normalizeUrl(String url) {
        String replaced;
        if (StringUtils.isEmpty(url)) {
            return url;
        }
        Strings urlMatcher = Strings.CS;
        if (!urlMatcher.startsWith(url, "http") && !urlMatcher.startsWith(url, "loyaltyapp://")) {
            // host without scheme
            if (urlMatcher.startsWith(url, "www2.loyalty.example")) {
                return "https://" + url;
            }
            // relative path, with or without leading slash
            String substring = url != null ? url.substring(0, 1) : null;
            if (StringUtils.equals(substring, "/")) {
                return "https://www2.loyalty.example" + url;
            }
            return "https://www2.loyalty.example/" + url;
        }
        if ("product".contains("product")) {
            return url;
        }
        if (url != null) {
            replaced = Strings.CS.replace(url, "https://www2.loyalty.example", "https://www2.loyalty.example");
        } else {
            replaced = null;
        }
        return replaced;
    }

    public static String convertAppUrl(String str) {
        String replaced;
        if (StringUtils.isEmpty(str)) {
            return str;
        }
        Strings urlMatcher = Strings.CS;
        if (!urlMatcher.startsWith(str, "https://www2.loyalty.example/app/")) {
            return str;
        }
        if (urlMatcher.startsWith(str, "https://www2.loyalty.example/app/checkIn") || urlMatcher.startsWith(str, "https://www2.loyalty.example/app/member/app-collection/") || urlMatcher.startsWith(str, "https://www2.loyalty.example/app/welcome")) {
            return str != null ? Strings.CS.replace(str, "https://www2.loyalty.example/app/", "loyaltyapp://") : null;
        }
        replaced = str != null ? Strings.CS.replace(str, "https://www2.loyalty.example/app/", "https://www2.loyalty.example/") : null;
        return replaced;
    }

    /**
     * Puts the drawable on the right side of the text at its intrinsic size and clears the left,
     * top and bottom drawables. The drawable is loaded before the null check on textView.
     */
    public static void setIconDrawable(Context context, TextView textView, int resid) {
        Drawable drawable = ContextCompat.getDrawable(context, resid);
        if (textView == null) {
            return;
        }
        textView.setCompoundDrawablesWithIntrinsicBounds((Drawable) null, (Drawable) null, drawable, (Drawable) null);
    }

    /**
     * Sends a bean with every listed field blank. Blank strings fail to parse in
     * sendUserProperties, so each coded property falls back to its default label and each points
     * property to the lowest range.
     */
    public static void sendDefaultUserProperties(BaseActivity activity) {
        LoginBean bean = new LoginBean();
        bean.mjiMemberNumber = "";
        bean.rankPeriod = "";
        bean.registrationDate = "";
        bean.gender = "";
        bean.age = "";
        bean.area = "";
        bean.currentRank = "";
        bean.cardType = "";
        bean.vcOwned = "";
        bean.totalPoints = "";
        bean.regularPoints = "";
        bean.limitedTimePoints = "";
        bean.linkedService = "";
        bean.familyType = "";
        sendUserProperties(activity, bean);
    }

    /**
     * Compares dot-separated versions part by part as integers, treating missing and non-numeric
     * parts as 0. It returns the first non-zero difference, not just its sign: "1.10" vs "1.9"
     * gives 1, "2.0" vs "3" gives -1, and "1.0" vs "1" gives 0. A null version counts as an empty
     * one.
     */
    public static int compareVersions(String v1, String v2) {
        int count;
        int part1;
        int part2;
        String[] parts1 = StringUtils.split(Objects.toString(v1, ""), "\\.");
        Objects.requireNonNull(parts1, "split(StringUtils.defaultString(v1), Const.PRIOD)");
        String[] parts2 = StringUtils.split(Objects.toString(v2, ""), "\\.");
        Objects.requireNonNull(parts2, "split(StringUtils.defaultString(v2), Const.PRIOD)");
        if (parts1.length > parts2.length) {
            count = parts1.length;
        } else {
            count = parts2.length;
        }
        // The loop runs to the longer length so that a trailing part can decide: "1.2.1" vs "1.2"
        // compares 1 against 0 and returns 1.
        for (int i = 0; i < count; i++) {
            if (i < parts1.length) {
                try {
                    part1 = Integer.parseInt(parts1[i]);
                } catch (RuntimeException e) {
                    part1 = 0;
                }
            } else {
                part1 = 0;
            }
            if (i < parts2.length) {
                try {
                    part2 = Integer.parseInt(parts2[i]);
                } catch (RuntimeException e) {
                    part2 = 0;
                }
            } else {
                part2 = 0;
            }
            int diff = part1 - part2;
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    /**
     * Only a string that parses to exactly 1 gets the 有 label. Null, 0, any other number and
     * unparsable text all return 無.
     */
    public static String toYesNo(String str) {
        Integer value = null;
        try {
            if (str != null) {
                value = Integer.parseInt(str);
            }
            if (value == null) {
                return "無";
            }
            if (value.intValue() == 0) {
                return "無";
            }
            if (value.intValue() == 1) {
                return "有";
            }
            return "無";
        } catch (Exception e) {
            return "無";
        }
    }

    /**
     * Buckets a point count into fixed ranges. Null, unparsable text, negatives and values under
     * 50 share the lowest label, then come 50–99, 100–499, 500–999, 1,000–4,999 and 5,000–9,999,
     * and everything from 10,000 up gets the last label. For example "250" lands in the 100–499
     * label and "12000" in the top one.
     */
    public static String pointsRangeLabel(String str) {
        Long points;
        try {
            if (str != null) {
                points = Long.parseLong(str);
            } else {
                points = null;
            }
            if (points == null) {
                return "50ポイント以下";
            }
            if (points.longValue() < 50) {
                return "50ポイント以下";
            }
            if (50 <= points.longValue() && points.longValue() <= 99) {
                return "50～99ポイント";
            }
            if (100 <= points.longValue() && points.longValue() <= 499) {
                return "100〜499ポイント";
            }
            if (500 <= points.longValue() && points.longValue() <= 999) {
                return "500〜999ポイント";
            }
            if (1000 <= points.longValue() && points.longValue() <= 4999) {
                return "1,000〜4,999ポイント";
            }
            if (5000 <= points.longValue() && points.longValue() <= 9999) {
                return "5,000～9,999ポイント以上";
            }
            return "10,000ポイント以上";
        } catch (Exception e) {
            return "50ポイント以下";
        }
    }

    /**
     * Scans the ScreenPage constants in declaration order and returns the first whose url is a
     * prefix of the input, so when two urls overlap the earlier constant wins. Constants with a
     * null url are skipped. A null input or no match yields WEB.
     */
    public static ScreenPage findPageType(String str) {
        ScreenPage screenPage;
        String normalized;
        ScreenPage defaultPage = ScreenPage.WEB;
        if (str != null) {
            normalized = Strings.CS.replace(str, "https://www2.loyalty.example", "https://www2.loyalty.example");
        } else {
            normalized = null;
        }
        ScreenPage[] values = ScreenPage.values();
        int length = values.length;
        int i = 0;
        while (true) {
            if (i < length) {
                screenPage = values[i];
                String pageUrl = screenPage.url;
                if (pageUrl != null && Strings.CS.startsWith(normalized, pageUrl)) {
                    break;
                }
                i++;
            } else {
                screenPage = null;
                break;
            }
        }
        if (screenPage != null) {
            return screenPage;
        }
        return defaultPage;
    }

    /**
     * Finds the WebView by resource id inside view and configures it: the cache is cleared and the
     * cache mode set, JavaScript and DOM storage are on, and pinch zoom is on without on-screen
     * controls. Returns null when view is null or has no such child.
     */
    public static WebView setupWebView(View view) {
        WebView webView;
        String userAgnet;
        if (view != null) {
            webView = (WebView) view.findViewById(2131296676);
        } else {
            webView = null;
        }
        if (webView == null) {
            return null;
        }
        WebSettings settings = webView.getSettings();
        Objects.requireNonNull(settings, "webview.settings");
        webView.clearCache(true);
        settings.setCacheMode(2);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        userAgnet = settings.getUserAgentString();
        // The contains check means the " loyaltyapp" token is appended at most once, so setting up
        // the same WebView again leaves the user agent unchanged. An empty default agent is
        // replaced by the token alone.
        if (StringUtils.isEmpty(userAgnet)) {
            settings.setUserAgentString(" loyaltyapp");
        } else {
            Objects.requireNonNull(userAgnet, "userAgnet");
            if (!Strings.CS.contains(userAgnet, " loyaltyapp")) {
                settings.setUserAgentString(userAgnet.concat(" loyaltyapp"));
            }
        }
        return webView;
    }

    /**
     * Returns "" for a null URL or a missing parameter. Uri.getQueryParameter already decodes the
     * value once, so the extra replace turns a doubly encoded question mark (%253F arriving as
     * %3F) into "?". A lowercase %3f is left as it is.
     */
    public static String getDecodedQueryParam(String str, String name) {
        if (str == null) {
            return "";
        }
        String value = Objects.toString(Uri.parse(str).getQueryParameter(name), "");
        // decode an encoded "?" inside the value
        return Stream.of(value, "%3F", "?").noneMatch(Objects::isNull) ? value.replaceAll("%3F", "?") : value;
    }

    /**
     * Splits the raw, still-encoded query on "&" and returns the text after name= in the first
     * matching pair, without decoding. For "a=1&browser=external" and name "browser" it returns
     * "external". A null or empty query, or no pair starting with exactly "browser=", gives "". A
     * null name throws once there is a pair to check.
     */
    public static String getQueryParam(String str, String name) {
        String value;
        String[] parts = StringUtils.split(str, "&");
        String result = "";
        if (parts == null) {
            return "";
        }
        for (String part : parts) {
            if (Strings.CS.startsWith(part, name.concat("="))) {
                String prefix = name.concat("=");
                if (part == null || !Strings.CS.startsWith(part, prefix)) {
                    value = part;
                } else {
                    int start;
                    if (prefix != null) {
                        start = prefix.length();
                    } else {
                        start = 0;
                    }
                    value = part.substring(start);
                }
                result = value;
                break;
            }
        }
        return result;
    }

    public static boolean isLoginUrl(String str) {
        Uri parse = Uri.parse(str);
        if (parse != null && "login".equals(parse.getHost())) {
            return true;
        }
        Strings urlMatcher = Strings.CS;
        if (urlMatcher.startsWith(str, "https://www2.loyalty.example/login")) {
            return true;
        }
        return false;
    }

    public static boolean shouldOpenExternally(String str) {
        if (StringUtils.isEmpty(str)) {
            return false;
        }
        // True keeps the link in the app and false sends it to the browser, as the callers use it.
        // an explicit "browser" query parameter decides
        String queryParam = getQueryParam(Uri.parse(str).getEncodedQuery(), "browser");
        // Any non-empty value other than "external" counts here, so browser=internal and
        // browser=yes both return true.
        if (StringUtils.isNotEmpty(queryParam)) {
            return !Objects.equals(queryParam, "external");
        }
        // With no explicit choice, the rules apply in order: PDFs and point URLs go out, base URLs
        // stay in-app, and anything else goes out.
        Integer index;
        if (str != null) {
            index = str.indexOf("?");
        } else {
            index = null;
        }
        Objects.requireNonNull(index);
        String path;
        // Only the part before the first "?" is tested for the .pdf suffix, case-insensitively, so
        // report.PDF?x=1 counts as a PDF while report.pdf.html does not.
        if (index.intValue() > -1) {
            path = str.substring(0, index.intValue());
            Objects.requireNonNull(path, "substring(...)");
        } else {
            path = str;
        }
        boolean isPdf;
        if (path != null) {
            if (4 <= path.length()) {
                isPdf = path.regionMatches(true, path.length() - 4, ".pdf", 0, 4);
            } else {
                isPdf = false;
            }
        } else if (path == ".pdf") {
            isPdf = true;
        } else {
            isPdf = false;
        }
        if (isPdf) {
            return false;
        }
        // Exactly the first 26 entries of NetworkUtils.pointUrls are checked, each as a substring
        // of the whole URL, query included.
        for (int i = 0; i < 26; i++) {
            if (Strings.CS.contains(str, NetworkUtils.pointUrls[i])) {
                return false;
            }
        }
        // This runs after the point-URL check, so a URL that contains both a point URL and a base
        // URL returns false.
        int length = NetworkUtils.baseUrls.length;
        for (int i = 0; i < length; i++) {
            if (Strings.CS.contains(str, NetworkUtils.baseUrls[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks for the camera permission only when it is not yet granted and the system does not want
     * a rationale shown first; in the rationale case it returns without prompting. The result
     * reaches the activity's permission callback under request code 23456.
     */
    public static void requestCameraPermission(BaseActivity activity) {
        if (activity == null) {
            return;
        }
        Context applicationContext = activity.getApplicationContext();
        Objects.requireNonNull(applicationContext, "activity.applicationContext");
        if (ContextCompat.checkSelfPermission(applicationContext, "android.permission.CAMERA") == 0) {
            return;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.CAMERA")) {
            return;
        }
        activity.requestPermissions(new String[]{"android.permission.CAMERA"}, 23456);
    }

    /**
     * Always returns true and sets debugMode on every call. When NetworkUtils.loginRequired is
     * set, it clears the flag, starts StartActivity with the launch extras and kills the current
     * process. Otherwise it only asks the activity to recheck login state.
     */
    public static boolean restartApplication(BaseActivity baseActivity) {
        NetworkUtils.debugMode = true;
        if (NetworkUtils.loginRequired) {
            NetworkUtils.loginRequired = false;
            Intent intent = new Intent(baseActivity, StartActivity.class);
            intent.putExtra("dsp_id", 2);
            intent.putExtra("key_launch_type", 0);
            intent.setFlags(67108864);
            if (baseActivity != null) {
                baseActivity.startActivity(intent);
            }
            // Killing the process right after startActivity discards all static state, including
            // this class's fields.
            android.os.Process.killProcess(android.os.Process.myPid());
        } else if (baseActivity != null) {
            baseActivity.checkLoginState("");
        }
        return true;
    }

    /**
     * Looks up the ScreenPage whose ordinal equals pageIndex, so an index outside the enum's range
     * logs nothing. The screen_view event is sent only when that page has labels and the first
     * label is non-empty, which is used as screen_name.
     */
    public static void logScreenView(int pageIndex) {
        ScreenPage screenPage = null;
        for (ScreenPage page : ScreenPage.values()) {
            if (page.ordinal() == pageIndex) {
                screenPage = page;
            }
        }
        if ((screenPage != null ? screenPage.labels : null) != null) {
            String[] labels = screenPage.labels;
            Objects.requireNonNull(labels);
            String screenName = labels[0];
            if (!StringUtils.isEmpty(screenName)) {
                Objects.requireNonNull(screenName);
                FirebaseAnalytics analytics = FirebaseAnalyticsHolder.getAnalytics();
                Bundle bundle = new Bundle();
                bundle.putString("screen_name", screenName);
                analytics.logEvent("screen_view", bundle);
            }
        }
    }

    /**
     * Copies each profile field of the bean into a static field and sends it as a Firebase user
     * property keyed by a string resource. Codes become labels on the way: gender 0 and 1 get
     * their own labels and anything else the unset one, age becomes a decade band, the point
     * totals go through pointsRangeLabel and the flags through toYesNo. activity and bean must be
     * non-null.
     */
    public static void sendUserProperties(BaseActivity activity, LoginBean bean) {
        String genderLabel;
        String ageLabel;
        String pointCardLabel;
        Integer value;
        Objects.requireNonNull(bean, "bean");
        FirebaseAnalytics analytics = FirebaseAnalyticsHolder.getAnalytics();
        email = bean.userId;
        analytics.setUserProperty(activity.getString(2131820861), email);
        String userId = email;
        analytics.setUserId(userId);
        nickname = bean.registrationDate;
        analytics.setUserProperty(activity.getString(2131820851), nickname);
        gender = bean.gender;
        String genderKey = activity.getString(2131820854);
        try {
            String genderValue = gender;
            if (genderValue != null) {
                value = Integer.parseInt(genderValue);
            } else {
                value = null;
            }
            if (value != null) {
                if (value.intValue() == 0) {
                    genderLabel = "男性";
                } else if (value.intValue() == 1) {
                    genderLabel = "女性";
                } else {
                    genderLabel = "未設定";
                }
            } else {
                genderLabel = "未設定";
            }
        } catch (Exception e) {
            genderLabel = "未設定";
        }
        analytics.setUserProperty(genderKey, genderLabel);
        age = bean.age;
        String ageKey = activity.getString(2131820849);
        try {
            String ageValue = age;
            if (ageValue != null) {
                value = Integer.parseInt(ageValue);
            } else {
                value = null;
            }
            // Null, unparsable text and any age under 20 share the first label. The ranges 20–29,
            // 30–39 and so on up to 60–69 get one label each, and 70 and over gets the last. For
            // example "34" gives 30代.
            if (value == null) {
                ageLabel = "未成年";
            } else if (value.intValue() < 20) {
                ageLabel = "未成年";
            } else if (20 <= value.intValue() && value.intValue() < 30) {
                ageLabel = "20代";
            } else if (30 <= value.intValue() && value.intValue() < 40) {
                ageLabel = "30代";
            } else if (40 <= value.intValue() && value.intValue() < 50) {
                ageLabel = "40代";
            } else if (50 <= value.intValue() && value.intValue() < 60) {
                ageLabel = "50代";
            } else if (60 <= value.intValue() && value.intValue() < 70) {
                ageLabel = "60代";
            } else {
                ageLabel = "70歳以上";
            }
        } catch (Exception e) {
            ageLabel = "未成年";
        }
        analytics.setUserProperty(ageKey, ageLabel);
        region = bean.area;
        analytics.setUserProperty(activity.getString(2131820858), region);
        postalCode = bean.currentRank;
        analytics.setUserProperty(activity.getString(2131820862), postalCode);
        address = bean.cardType;
        String addressKey = activity.getString(2131820852);
        String addressValue = address;
        // Double quotes are stripped from this value before it is sent; a null value is sent as
        // null.
        analytics.setUserProperty(addressKey, addressValue != null ? Strings.CS.replace(addressValue, "\"", "") : null);
        pointCardRegistered = bean.vcOwned;
        String pointCardKey = activity.getString(2131820853);
        try {
            String pointCardValue = pointCardRegistered;
            if (pointCardValue != null) {
                value = Integer.parseInt(pointCardValue);
            } else {
                value = null;
            }
            // Only 1 gives 設定済; 0, any other number, null and unparsable text give 未設定.
            if (value != null) {
                if (value.intValue() == 0) {
                    pointCardLabel = "未設定";
                } else if (value.intValue() == 1) {
                    pointCardLabel = "設定済";
                } else {
                    pointCardLabel = "未設定";
                }
            } else {
                pointCardLabel = "未設定";
            }
        } catch (Exception e) {
            pointCardLabel = "未設定";
        }
        analytics.setUserProperty(pointCardKey, pointCardLabel);
        pointsTotal = bean.totalPoints;
        analytics.setUserProperty(activity.getString(2131820860), pointsRangeLabel(pointsTotal));
        pointsMonthly = bean.regularPoints;
        analytics.setUserProperty(activity.getString(2131820859), pointsRangeLabel(pointsMonthly));
        pointsExpiring = bean.limitedTimePoints;
        analytics.setUserProperty(activity.getString(2131820855), pointsRangeLabel(pointsExpiring));
        mobileNumber = bean.linkedService;
        String mobileKey = activity.getString(2131820856);
        String mobileValue = mobileNumber;
        analytics.setUserProperty(mobileKey, mobileValue != null ? Strings.CS.replace(mobileValue, "\"", "") : null);
        hasDiscountCard = bean.familyType;
        analytics.setUserProperty(activity.getString(2131820857), toYesNo(hasDiscountCard));
        // The news flag is fixed to "1" rather than read from the bean, so toYesNo always sends 有
        // for this property.
        receivesNews = "1";
        analytics.setUserProperty(activity.getString(2131820850), toYesNo(receivesNews));
    }

    /**
     * A listener is attached only when it is non-null. Disabling then clears it, so passing a
     * listener with enabled false leaves the button with no listener. Null or empty text keeps the
     * current label.
     */
    public static void updateButton(TextView view, boolean enabled, String text, View.OnClickListener listener) {
        Objects.requireNonNull(view, "view");
        Drawable background = view.getBackground();
        if (listener != null) {
            view.setOnClickListener(listener);
        }
        // background level 1 = enabled, 0 = disabled
        int level;
        if (enabled) {
            level = 1;
        } else {
            view.setOnClickListener(null);
            level = 0;
        }
        background.setLevel(level);
        if (!StringUtils.isEmpty(text)) {
            view.setText(text);
        }
    }

    // --- Names other callers use for the helpers above ---

    public static String getQueryParameter(String url, String name) {
        // The aliases here only forward. getQueryParameter decodes through getDecodedQueryParam,
        // while getParameter reads the raw query without decoding. buildUrl and resolveLinkUrl
        // both run normalizeUrl, and compareVersion keeps compareVersions' signed difference.
        return getDecodedQueryParam(url, name);
    }

    public static String getParameter(String url, String name) {
        return getQueryParam(url, name);
    }

    public static String buildUrl(String url) {
        return normalizeUrl(url);
    }

    public static String resolveLinkUrl(String url) {
        return normalizeUrl(url);
    }

    public static String resolveAppLinkUrl(String url) {
        return convertAppUrl(url);
    }

    public static int compareVersion(String v1, String v2) {
        return compareVersions(v1, v2);
    }

}
