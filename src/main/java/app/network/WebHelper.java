package app.network;

import app.analytics.FirebaseAnalyticsHolder;
import app.base.BaseActivity;
import app.data.LoginBean;
import app.ui.ViewClickListener;
import app.web.WebFragmentBase;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.app.f_2;

import c4.h_2;

import com.google.android.gms.internal.measurement.U_2;
import com.google.android.gms.internal.measurement.e0_2;
import com.google.firebase.analytics.FirebaseAnalytics;

import j4.e_2;
import j4.m_2;

import java.util.Objects;
import java.util.stream.Stream;

import jp.co.evvario.jrepoint.controller.boot.StartActivity;

import s4.g_2;

/**
 * Static helpers for URL handling, WebView setup, query parsing and analytics user properties; the
 * static fields below are shared across the process.
 */
public final class WebHelper {
    public static String pendingUrl;

    public static boolean loggedIn;

    public static String memberId;

    /**
     * From here down to receivesNews, each field holds the last value passed to analytics by
     * sendUserProperties, and each call overwrites it.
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

    public static String lastSentValue;

    public static String appendQuery(String baseUrl, String query) {
        String str;
        if (baseUrl != null) {
            str = "?";
            // A base that already has a '?' gets '&' so a second query start is not added;
            // otherwise '?' opens the query.
            if (e_2.O(0, 6, baseUrl, "?", false) != -1) {
                str = "&";
            }
        } else {
            str = "&";
        }
        return baseUrl + str + query;
    }

    public static String normalizeUrl(String url) {
        String replaced;
        if (s4.d_2.c(url)) {
            return url;
        }
        g_2 urlMatcher = g_2.b;
        // URLs that already carry "http" or the app scheme skip the prefixing below; only bare
        // hosts and paths get the site origin added.
        if (!urlMatcher.a(url, "http") && !urlMatcher.a(url, "loyaltyapp://")) {
            // host without scheme
            if (urlMatcher.a(url, "www2.loyalty.example")) {
                return WebFragmentBase.concat("https://", url);
            }
            // relative path, with or without leading slash
            String substring = url != null ? url.substring(0, 1) : null;
            if (s4.d_2.b(substring, "/")) {
                return WebFragmentBase.concat("https://www2.loyalty.example", url);
            }
            return WebFragmentBase.concat("https://www2.loyalty.example/", url);
        }
        if (e_2.L("product", "product")) {
            return url;
        }
        if (url != null) {
            replaced = m_2.J(url, "https://www2.loyalty.example", "https://www2.loyalty.example", false);
        } else {
            replaced = null;
        }
        return replaced;
    }

    public static String convertAppUrl(String str) {
        String replaced;
        if (s4.d_2.c(str)) {
            return str;
        }
        g_2 urlMatcher = g_2.b;
        if (!urlMatcher.a(str, "https://www2.loyalty.example/app/")) {
            return str;
        }
        if (urlMatcher.a(str, "https://www2.loyalty.example/app/checkIn") || urlMatcher.a(str, "https://www2.loyalty.example/app/member/app-collection/") || urlMatcher.a(str, "https://www2.loyalty.example/app/welcome")) {
            return str != null ? m_2.J(str, "https://www2.loyalty.example/app/", "loyaltyapp://", false) : null;
        }
        replaced = str != null ? m_2.J(str, "https://www2.loyalty.example/app/", "https://www2.loyalty.example/", false) : null;
        return replaced;
    }

    public static void setIconDrawable(Context context, TextView textView, int resid) {
        // The drawable is loaded before the null check, so a null TextView still costs the lookup.
        Drawable drawable = G1.d_2.s(context, resid);
        if (textView == null) {
            return;
        }
        // The icon goes in the end (right) slot; left, top and bottom are cleared.
        textView.setCompoundDrawablesWithIntrinsicBounds((Drawable) null, (Drawable) null, drawable, (Drawable) null);
    }

    /**
     * Every profile field is blank, so parsing fails and each property falls back: gender and
     * point card to "未設定", age to "未成年", point ranges to "50ポイント以下", discount card to "無".
     */
    public static void sendDefaultUserProperties(BaseActivity activity) {
        LoginBean bean = new LoginBean();
        bean.memberId = "";
        bean.memberStatus = "";
        bean.nickname = "";
        bean.gender = "";
        bean.age = "";
        bean.region = "";
        bean.postalCode = "";
        bean.address = "";
        bean.pointCardRegistered = "";
        bean.pointsTotal = "";
        bean.pointsMonthly = "";
        bean.pointsExpiring = "";
        bean.mobileNumber = "";
        bean.hasDiscountCard = "";
        sendUserProperties(activity, bean);
    }

    /**
     * Returns the difference of the first unequal numeric part, not just -1/0/1. Missing or
     * non-numeric parts count as 0: "1.10" vs "1.9" gives 1; "1.2" vs "1.2.0" and "1.a" vs "1.0"
     * give 0.
     */
    public static int compareVersions(String v1, String v2) {
        int count;
        int part1;
        int part2;
        String[] parts1 = s4.d_2.h(Objects.toString(v1, ""), "\\.");
        h_2.d(parts1, "split(StringUtils.defaultString(v1), Const.PRIOD)");
        String[] parts2 = s4.d_2.h(Objects.toString(v2, ""), "\\.");
        h_2.d(parts2, "split(StringUtils.defaultString(v2), Const.PRIOD)");
        if (parts1.length > parts2.length) {
            count = parts1.length;
        } else {
            count = parts2.length;
        }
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
     * Only an exact parsed 1 yields "有"; null, unparsable text and any other number yield "無".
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
     * Null, unparsable or negative input falls into the lowest band. Bounds are inclusive: 50 ->
     * "50～99ポイント", 100 -> "100〜499ポイント", 10000 and above -> "10,000ポイント以上".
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

    public static ScreenPage findPageType(String str) {
        ScreenPage screenPage;
        String normalized;
        ScreenPage defaultPage = ScreenPage.WEB;
        if (str != null) {
            normalized = m_2.J(str, "https://www2.loyalty.example", "https://www2.loyalty.example", false);
        } else {
            normalized = null;
        }
        // The first enum constant whose url matches wins, so declaration order in ScreenPage
        // decides overlapping prefixes. Constants with a null url are skipped, and no match yields
        // WEB.
        ScreenPage[] values = ScreenPage.values();
        int length = values.length;
        int i = 0;
        while (true) {
            if (i < length) {
                screenPage = values[i];
                String pageUrl = screenPage.url;
                if (pageUrl != null && g_2.b.a(normalized, pageUrl)) {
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

    public static WebView setupWebView(View view) {
        WebView webView;
        String userAgnet;
        if (view != null) {
            // Returns null when the view is null or lacks this child; no settings are applied
            // then.
            webView = (WebView) view.findViewById(2131296676);
        } else {
            webView = null;
        }
        if (webView == null) {
            return null;
        }
        WebSettings settings = webView.getSettings();
        h_2.d(settings, "webview.settings");
        // Mode 2 is LOAD_NO_CACHE. Together with the clear, pages are always fetched from the
        // network.
        webView.clearCache(true);
        settings.setCacheMode(2);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        userAgnet = settings.getUserAgentString();
        if (s4.d_2.c(userAgnet)) {
            settings.setUserAgentString(" loyaltyapp");
        } else {
            h_2.d(userAgnet, "userAgnet");
            // The marker is added only when the existing agent fails this check, so setting up the
            // same WebView again does not stack copies.
            if (!e_2.L(userAgnet, " loyaltyapp")) {
                settings.setUserAgentString(userAgnet.concat(" loyaltyapp"));
            }
        }
        return webView;
    }

    public static String getDecodedQueryParam(String str, String name) {
        if (str == null) {
            return "";
        }
        String value = Objects.toString(Uri.parse(str).getQueryParameter(name), "");
        // decode an encoded "?" inside the value
        return Stream.of(value, "%3F", "?").noneMatch(new s4.b_2()) ? value.replaceAll("%3F", "?") : value;
    }

    /**
     * Only the first matching part is used and later duplicates are ignored. The value is returned
     * raw, not URL-decoded. A null split or no match gives "". name must be non-null.
     */
    public static String getQueryParam(String str, String name) {
        String value;
        String[] parts = s4.d_2.h(str, "&");
        String result = "";
        if (parts == null) {
            return "";
        }
        for (String part : parts) {
            if (g_2.b.a(part, name.concat("="))) {
                String prefix = name.concat("=");
                if (part == null || !g_2.b.a(part, prefix)) {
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
        g_2 urlMatcher = g_2.b;
        if (urlMatcher.a(str, "https://www2.loyalty.example/login")) {
            return true;
        }
        return false;
    }

    public static boolean shouldOpenExternally(String str) {
        if (s4.d_2.c(str)) {
            return false;
        }
        // an explicit "browser" query parameter decides
        String queryParam = getQueryParam(Uri.parse(str).getEncodedQuery(), "browser");
        if (s4.d_2.d(queryParam)) {
            return !h_2.a(queryParam, "external");
        }
        // With no explicit choice, the rules apply in order: PDFs stay in-app, point URLs stay
        // in-app, base URLs go out, and anything else stays in-app.
        Integer index;
        if (str != null) {
            index = e_2.O(0, 6, str, "?", false);
        } else {
            index = null;
        }
        h_2.b(index);
        String path;
        // Only the text before the query is tested for ".pdf", so a query string does not hide the
        // extension.
        if (index.intValue() > -1) {
            path = str.substring(0, index.intValue());
            h_2.d(path, "substring(...)");
        } else {
            path = str;
        }
        boolean isPdf;
        if (path != null) {
            if (4 <= path.length()) {
                isPdf = s4.a_2.a(path.length() - 4, 4, path, ".pdf", true);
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
        for (int i = 0; i < 26; i++) {
            if (e_2.L(str, NetworkUtils.pointUrls[i])) {
                return false;
            }
        }
        int length = NetworkUtils.baseUrls.length;
        for (int i = 0; i < length; i++) {
            if (e_2.L(str, NetworkUtils.baseUrls[i])) {
                return true;
            }
        }
        return false;
    }

    public static void requestCameraPermission(BaseActivity activity) {
        if (activity == null) {
            return;
        }
        Context applicationContext = activity.getApplicationContext();
        h_2.d(applicationContext, "activity.applicationContext");
        // 0 is PERMISSION_GRANTED, so nothing is requested when the camera is already allowed.
        if (D.g_2.a(applicationContext, "android.permission.CAMERA") == 0) {
            return;
        }
        if (f_2.g(activity, "android.permission.CAMERA")) {
            return;
        }
        // The result callback must match request code 23456.
        activity.requestPermissions(new String[]{"android.permission.CAMERA"}, 23456);
    }

    public static boolean restartApplication(BaseActivity baseActivity) {
        NetworkUtils.debugMode = true;
        // loginRequired is cleared first so the restart path runs once; otherwise the current
        // activity rechecks login. Always returns true.
        if (NetworkUtils.loginRequired) {
            NetworkUtils.loginRequired = false;
            Intent intent = new Intent(baseActivity, StartActivity.class);
            intent.putExtra("dsp_id", 2);
            intent.putExtra("key_launch_type", 0);
            // 67108864 is FLAG_ACTIVITY_CLEAR_TOP. The process is killed right after the start
            // request, and this happens even when baseActivity is null.
            intent.setFlags(67108864);
            if (baseActivity != null) {
                baseActivity.startActivity(intent);
            }
            android.os.Process.killProcess(android.os.Process.myPid());
        } else if (baseActivity != null) {
            baseActivity.checkLoginState("");
        }
        return true;
    }

    public static void logScreenView(int pageIndex) {
        ScreenPage screenPage = null;
        for (ScreenPage page : ScreenPage.values()) {
            // Ordinals are unique, so at most one page matches. An out-of-range index logs
            // nothing.
            if (page.ordinal() == pageIndex) {
                screenPage = page;
            }
        }
        if ((screenPage != null ? screenPage.labels : null) != null) {
            String[] labels = screenPage.labels;
            h_2.b(labels);
            // A page with non-null labels must have at least one entry; element 0 is the screen
            // name.
            String screenName = labels[0];
            if (!s4.d_2.c(screenName)) {
                h_2.b(screenName);
                FirebaseAnalytics analytics = FirebaseAnalyticsHolder.getAnalytics();
                Bundle bundle = new Bundle();
                bundle.putString("screen_name", screenName);
                analytics.a(bundle, "screen_view");
            }
        }
    }

    public static void sendUserProperties(BaseActivity activity, LoginBean bean) {
        String genderLabel;
        String ageLabel;
        String pointCardLabel;
        Integer value;
        // activity and bean are both dereferenced below and must not be null.
        h_2.e(bean, "bean");
        FirebaseAnalytics analytics = FirebaseAnalyticsHolder.getAnalytics();
        email = bean.email;
        analytics.b(activity.getString(2131820861), email);
        String userId = email;
        e0_2 measurement = analytics.a;
        measurement.b(new U_2(measurement, userId, 0));
        nickname = bean.nickname;
        analytics.b(activity.getString(2131820851), nickname);
        gender = bean.gender;
        String genderKey = activity.getString(2131820854);
        try {
            String genderValue = gender;
            if (genderValue != null) {
                value = Integer.parseInt(genderValue);
            } else {
                value = null;
            }
            // "0" maps to "男性" and "1" to "女性"; anything else, including null or unparsable text,
            // maps to "未設定".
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
        analytics.b(genderKey, genderLabel);
        age = bean.age;
        String ageKey = activity.getString(2131820849);
        try {
            String ageValue = age;
            if (ageValue != null) {
                value = Integer.parseInt(ageValue);
            } else {
                value = null;
            }
            // Ages below 20, null or unparsable map to "未成年". Each decade band covers its lower
            // bound up to the next, so "35" gives "30代", and 70 and above give "70歳以上".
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
        analytics.b(ageKey, ageLabel);
        region = bean.region;
        analytics.b(activity.getString(2131820858), region);
        postalCode = bean.postalCode;
        analytics.b(activity.getString(2131820862), postalCode);
        address = bean.address;
        String addressKey = activity.getString(2131820852);
        String addressValue = address;
        analytics.b(addressKey, addressValue != null ? m_2.J(addressValue, "\"", "", false) : null);
        pointCardRegistered = bean.pointCardRegistered;
        String pointCardKey = activity.getString(2131820853);
        try {
            String pointCardValue = pointCardRegistered;
            if (pointCardValue != null) {
                value = Integer.parseInt(pointCardValue);
            } else {
                value = null;
            }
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
        analytics.b(pointCardKey, pointCardLabel);
        pointsTotal = bean.pointsTotal;
        analytics.b(activity.getString(2131820860), pointsRangeLabel(pointsTotal));
        pointsMonthly = bean.pointsMonthly;
        analytics.b(activity.getString(2131820859), pointsRangeLabel(pointsMonthly));
        pointsExpiring = bean.pointsExpiring;
        analytics.b(activity.getString(2131820855), pointsRangeLabel(pointsExpiring));
        mobileNumber = bean.mobileNumber;
        String mobileKey = activity.getString(2131820856);
        String mobileValue = mobileNumber;
        analytics.b(mobileKey, mobileValue != null ? m_2.J(mobileValue, "\"", "", false) : null);
        hasDiscountCard = bean.hasDiscountCard;
        analytics.b(activity.getString(2131820857), toYesNo(hasDiscountCard));
        // The value is fixed at "1", so this property is always sent as "有".
        receivesNews = "1";
        analytics.b(activity.getString(2131820850), toYesNo(receivesNews));
    }

    public static void updateButton(TextView view, boolean enabled, String text, ViewClickListener listener) {
        h_2.e(view, "view");
        Drawable background = view.getBackground();
        // A null listener keeps whatever listener is already set while the button stays enabled.
        if (listener != null) {
            view.setOnClickListener(listener);
        }
        // background level 1 = enabled, 0 = disabled
        int level;
        if (enabled) {
            level = 1;
        } else {
            // Disabling removes any listener, including one passed in this same call.
            view.setOnClickListener(null);
            level = 0;
        }
        // The background must be non-null; it is dereferenced here.
        background.setLevel(level);
        // Text is applied only when it passes this check; otherwise the current label stays.
        if (!s4.d_2.c(text)) {
            view.setText(text);
        }
    }
}
