/*
 * Shows the screen for users who are not logged in in a WebView and handles a push notice handed
 * over in the intent. execOnCreate takes the notice out of the intent, and loadContent loads the
 * guest top page and then runs processNotice. processNotice opens a page, switches tab or moves to
 * MainActivity according to the transition type, then drops the notice so it runs once.
 * GuestWebViewClient keeps the current screen's URL in the WebView and sends every other URL to
 * internal, check-in or general handlers.
 */
package jp.co.evvario.jrepoint.controller.top;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import f.a.a.a.b_2;

import shared.app.core.common.base.BaseActivity;
import shared.app.core.common.util.AppState;
import shared.app.core.common.util.Screen;
import shared.app.core.common.util.UrlUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import jp.co.evvario.jrepoint.R;
import jp.co.evvario.jrepoint.controller.MainActivity;
import jp.co.evvario.jrepoint.util.MeasurementGAManager;

/**
 * ログイン前、トップ画面クラス
 */
public class GuestTopActivity extends BaseActivity {

    @Override
    public void execOnCreate(final Bundle savedInstanceState) {
        setContentView(R.layout.activity_guest_top);

        // 現STATEをセット
        this.currentScreenId = Screen.GUEST_TOP.ordinal();

        // The extra is removed once it has been read, so later reads of this intent no longer see
        // the notice.
        noticeData = getIntent().getParcelableExtra("notice_data");
        getIntent().removeExtra("notice_data");

        // Clears the shared topDisplayed flag each time this screen is created.
        AppState.topDisplayed = false;
    }

    /**
     * Sets up the WebView with no cache, JavaScript, zoom gestures without the on-screen buttons
     * and the tagged User-Agent before loading, then handles any pending notice.
     */
    @Override
    public void loadContent() {

        // ゲストトップ画面表示
        final WebView view = findViewById(R.id.guest_top_webview);
        view.clearCache(true);
        final WebSettings settings = view.getSettings();
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        settings.setDisplayZoomControls(false);
        settings.setBuiltInZoomControls(true);

        // User-Agent の設定
        final String userAgent = settings.getUserAgentString();
        if (b_2.a(userAgent)) {
            settings.setUserAgentString(" Android apps");
        } else if (!userAgent.contains(" Android apps")) {
            settings.setUserAgentString(userAgent + " Android apps");
        }

        view.setWebViewClient(new GuestWebViewClient());
        final String url = Screen.GUEST_TOP.url;
        view.loadUrl(UrlUtil.buildUrl(activity, url));

        processNotice();
    }

    /**
     * Transition type "1" opens the reminder list with push=1, "2" to "5" open the notice URL
     * after UrlUtil.parseUrl, "6" switches to the near-info tab, "7" opens the notice URL as
     * given, and any other value moves to MainActivity.
     */
    public void processNotice() {

        // Returns when there is no notice, including when an earlier run has already cleared it.
        if (noticeData == null) {
            return;
        }

        // Push通知の遷移先区分に応じて画面を表示
        if (b_2.b(noticeData.transitionType, "1")) {
            // PUSH通知 遷移先区分：リマインダ（一覧）
            // URL生成
            final String url = Screen.REMINDER.url + "?push=1";
            // リマインダ画面をロード
            openUrl(url);


        } else if (
                b_2.b(noticeData.transitionType, "2")
                        || b_2.b(noticeData.transitionType, "3")
                        || b_2.b(noticeData.transitionType, "4")
                        || b_2.b(noticeData.transitionType, "5")) {
            // ・PUSH通知 遷移先区分：当該お知らせ詳細
            // URLはPush通知より取得したものを使用

            // URL生成
            final String parsedUrl = UrlUtil.parseUrl(noticeData.url);
            // お知らせ画面をロード
            openUrl(parsedUrl);


        } else if (b_2.b(noticeData.transitionType, "6")) {
            // ・遷移先区分：近接情報タブ
            changeTab(Screen.NEAR_INFO.ordinal());


        } else if (b_2.b(noticeData.transitionType, "7")) {
            // URLはPush通知より取得したものを使用
            openUrl(noticeData.url);


        } else {
            // ・その他
            // TOPへ遷移させる
            final Intent intent = new Intent(activity, MainActivity.class);
            // MainActivity is told to show the TOP screen, and this activity finishes after
            // starting it.
            intent.putExtra("dsp_id", Screen.TOP.ordinal());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }

        // Cleared after every branch, including the one that finishes the activity, so the notice
        // is acted on only once.
        noticeData = null;

    }

    /**
     * WebViewClient
     * ・表示中の画面以外のURLはアプリ側で処理する
     */
    public class GuestWebViewClient extends WebViewClient {

        /**
         * Both overloads go to handleUrl; the newer one falls back to the default result only when
         * handleUrl returns false.
         */
        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

            return handleUrl(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view,
                                                final WebResourceRequest request) {

            return handleUrl(request.getUrl().toString()) || super.shouldOverrideUrlLoading(
                    view, request);
        }

        /**
         * Only the current screen's URL, as matched by b_2.c, stays in this WebView. Every other
         * URL returns true after being passed to the internal, check-in or general handler,
         * checked in that order.
         */
        private boolean handleUrl(final String url) {

            // 表示中の画面のURLの場合
            if (b_2.c(url,
                    Screen.fromOrdinal(currentScreenId).url)) {

                // オーバーライドを解除
                return false;

            } else if (UrlUtil.isInternalUrl(url)) {
                openInternalUrl(url);
                return true;

            } else if (UrlUtil.isCheckinUrl(url)) {
                // チェックイン処理を行う
                openCheckinPage(url);
                return true;

            } else {
                // URLを開く
                openUrl(url);
                return true;
            }
        }

        @Override
        public void onReceivedError(final WebView view,
                                    final WebResourceRequest request,
                                    final WebResourceError error) {

            // メインフレームのリクエストの場合のみ
            if (request.isForMainFrame()) {
                // Errors on sub-resources such as images are ignored; only main-frame errors reach
                // the default handling.
                super.onReceivedError(view, request, error);
            }

        }
    }

    /**
     * チェックイン画面を表示
     * @param url url
     */
    public final void openCheckinPage(final String url) {

        // URLのクエリからパラメータを取得
        final Uri uri = Uri.parse(url);
        // The three values are read from the still-encoded query; only placename is decoded
        // afterwards.
        final String campaignid = UrlUtil.getQueryValue(uri.getEncodedQuery(), "campaignid");
        final String stationcd = UrlUtil.getQueryValue(uri.getEncodedQuery(), "stationcd");
        final String placename = UrlUtil.getQueryValue(uri.getEncodedQuery(), "placename");
        String decPlaceName = placename;
        try {
            // URLDecoder also turns "+" into a space, so "Tokyo+Station" and "Tokyo%20Station"
            // both become "Tokyo Station". If decoding throws, the raw value is kept.
            decPlaceName = URLDecoder.decode(placename, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        final Map<String, String> intentData = new HashMap<>();
        intentData.put("campaignid", campaignid);
        intentData.put("stationcd", stationcd);
        intentData.put("placename", decPlaceName);

        // CHECKIN_KEY is passed as both screen arguments along with the parameter map, and the
        // same screen id is then sent for analytics tracking.
        navigate(Screen.CHECKIN_KEY.ordinal(),
                Screen.CHECKIN_KEY.ordinal(), intentData);

        // GoogleAnalytics計測処理
        MeasurementGAManager.trackScreenById(this, Screen.CHECKIN_KEY.ordinal());

    }
}
