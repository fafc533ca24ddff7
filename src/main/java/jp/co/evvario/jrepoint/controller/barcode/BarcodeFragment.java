/*
 * Shows the barcode screen in a single WebView, choosing its page from the result of a barcode
 * loader. startLoading starts the loader, createLoader builds it and opens a connection, and
 * onLoadResult ends that connection and picks one of four pages: the barcode page (after storing
 * the user data it received), the signup page, the maintenance page or a local error page. Each
 * page goes through getConfiguredWebView, which resets the cache and settings of the same view,
 * and then gets its own WebViewClient. Other classes reach the fragment's activity and openPage
 * through the static helpers.
 */
package jp.co.evvario.jrepoint.controller.barcode;

import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import c.c.a.a.i.d.e_2;

import f.a.a.a.b_2;

import shared.app.core.common.base.BaseActivity;
import shared.app.core.common.base.BaseFragment;
import shared.app.core.common.base.client.BarcodeWebViewClient;
import shared.app.core.common.loader.BarcodeLoader;
import shared.app.core.common.loader.LoaderId;
import shared.app.core.common.model.BarcodeData;
import shared.app.core.common.model.LoaderResult;
import shared.app.core.common.store.DataStore;
import shared.app.core.common.util.Screen;
import shared.app.core.common.util.UrlUtil;

import jp.co.evvario.jrepoint.R;
import jp.co.evvario.jrepoint.controller.MainActivity;

/**
 * バーコード画面クラス
 */
public class BarcodeFragment extends BaseFragment {

    /**
     * エラーメッセージ
     */
    public String errorMessage = "";

    /**
     * Always returns false, for every loader id and every branch, so callers can't tell the
     * outcomes apart by the return value.
     */
    @Override
    public boolean onLoadResult(final Loader<LoaderResult<?>> loader, final LoaderResult<?> result) {

        // ローダー別に処理を分岐
        switch (LoaderId.fromId(loader.getId())) {

            case BARCODE:
                // ローダーと通信状態を終了
                destroyLoader(loader.getId());
                // Both cleanup steps run before the data is checked, so each exit below leaves the
                // loader destroyed and the connection that createLoader opened closed.
                endConnection();

                final BarcodeData barcodeData = (BarcodeData) result.data;
                // With no data there is no result code, so showErrorPage gets null and shows
                // offline5.html with the generic exception message.
                if (barcodeData == null) {
                    // エラー画面を表示
                    showErrorPage(null);
                    return false;
                }

                // The result code picks the branch: a success code goes on to the barcode, "3200"
                // goes to signup, "8100" to the maintenance page, and any other code to the error
                // page.
                final String errorCode = barcodeData.resultCode;
                final String barcode = barcodeData.getBarcode();

                // レスポンスの処理結果コードに応じて処理分岐
                if (UrlUtil.isSuccess(errorCode)) {

                    // バーコードが空かチェック
                    if (b_2.a(barcode)) {
                        // サインアップ画面に遷移
                        loadSignupPage();
                        // Returning here skips storing the user data; loadSignupPage has already
                        // blanked the stored user id, key and token.
                        return false;
                    }

                    // サーバから受け取ったユーザー情報を保存
                    e_2.a(context,
                            barcodeData.userId,
                            barcodeData.userKey, barcodeData.userToken);
                    // The user id, key and token are stored before refreshUserInfo runs, so the
                    // activity refreshes with the new values.
                    activity.refreshUserInfo();

                    // バーコード情報の送信
                    final String barcodeValue = barcodeData.getBarcode();
                    final String limit = barcodeData.limit;
                    final WebView view = getConfiguredWebView();
                    view.setWebViewClient(new BarcodeWebViewClient(this));

                    // バーコード送信URLを作成
                    final String data1 = "norm_bcd=" + barcodeValue;
                    final String data2 = "&norm_limit=";
                    final String url = Screen.BARCODE.url;
                    final String param = data1 + data2 + limit;
                    // The values are joined as they are; with a barcode of "123" and a limit of
                    // "20" the request is Screen.BARCODE.url + "?norm_bcd=123&norm_limit=20".
                    view.loadUrl(url + "?" + param);

                } else if ("3200".equals(errorCode)) {
                    // サインアップ画面表示
                    loadSignupPage();
                } else if ("8100".equals(errorCode)) {
                    // メンテナンス画面を表示
                    final WebView view = getConfiguredWebView();
                    // The maintenance page loads with no query and keeps whatever WebViewClient
                    // the view already had.
                    final String url = Screen.BARCODE_MAINTE.url;
                    view.loadUrl(url);
                } else {
                    // エラー画面を表示
                    showErrorPage(errorCode);
                }

                break;
        }

        return false;
    }

    /**
     * Passes the BARCODE ordinal as the loader id with no args; createLoader and onLoadResult map
     * that id back through LoaderId.fromId.
     */
    @Override
    public void startLoading(final Bundle savedInstanceState) {

        // バーコード情報のローダーを開始
        startLoader(LoaderId.BARCODE.ordinal(), null, this);
    }

    /**
     * 端末内のユーザー情報をクリアして保存
     */
    private void addDB() {

        // Blanks the user id, key and token on the barcode data held by the DataStore instance and
        // saves that same object back.
        final Context context = this.context;
        final DataStore controller = DataStore.getInstance(context);
        final BarcodeData barcodeData = controller.barcodeData;
        barcodeData.userId = "";
        barcodeData.userKey = "";
        barcodeData.userToken = "";
        controller.save(context, barcodeData);
    }

    /**
     * サインアップ画面を読み込む
     */
    public final void loadSignupPage() {

        // 端末内のユーザー情報をクリア
        addDB();

        // The stored user data is cleared before the signup page loads, so a later barcode request
        // does not reuse the old id, key or token.
        final WebView view = getConfiguredWebView();

        // WebView Client 設定
        view.setWebViewClient(new WebViewClient() {

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Both overloads go to handleUrl, so older and newer WebView versions treat the
                // same URLs the same way.
                return handleUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view,
                                                    final WebResourceRequest request) {

                return handleUrl(request.getUrl().toString());
            }

            /**
             * オーバーライドされたURLロード処理
             * @param url url
             * @return 処理判定
             */
            private boolean handleUrl(final String url) {

                // Only an exact match of this scheme URL is handled; the cast needs the host
                // activity to be a MainActivity, which then shows the barcode screen again.
                if ("rewardsapp://barcode".equals(url)) {

                    ((MainActivity) hostActivity(BarcodeFragment.this)).showScreen(Screen.BARCODE.ordinal());

                    return true;
                }

                // Returning false lets the WebView load every other URL itself.
                return false;
            }
        });

        // サインアップ画面のURLを取得
        final String url = Screen.BARCODE_SIGNUP.url;

        // サインアップ画面のロード
        view.loadUrl(url);
    }

    /**
     * 他クラスから画面の Activity を取得する
     * @param fragment fragment
     * @return Activity
     */
    public static BaseActivity parentActivity(final BarcodeFragment fragment) {
        // Exposes the fragment's activity field to code outside the class.
        return fragment.activity;
    }

    /**
     * 他クラスからページを開く
     * @param fragment fragment
     * @param url url
     */
    public static void openPageOf(final BarcodeFragment fragment, final String url) {
        // Calls the fragment's openPage with the given URL.
        fragment.openPage(url);
    }

    /**
     * 他クラスから画面の Activity を取得する
     * @param fragment fragment
     * @return Activity
     */
    public static BaseActivity hostActivity(final BarcodeFragment fragment) {
        // Returns the same activity field as parentActivity; the signup page's client uses it to
        // reach MainActivity.
        return fragment.activity;
    }

    /**
     * 他クラスからページを開く
     * @param fragment fragment
     * @param url url
     */
    public static void openPageFor(final BarcodeFragment fragment, final String url) {
        // Calls openPage in the same way as openPageOf.
        fragment.openPage(url);
    }

    /**
     * A connection is started only for the BARCODE id and is ended again in onLoadResult; any
     * other id gives a null loader and no connection.
     */
    @Override
    public Loader<LoaderResult<?>> createLoader(final int id, final Bundle args) {
        final Loader<LoaderResult<?>> loader;
        switch (LoaderId.fromId(id)) {
            case BARCODE:
                // 通信開始
                startConnection();
                loader = new BarcodeLoader(context);
                break;
            default:
                loader = null;
                break;
        }
        return loader;
    }

    @Override
    public View execOnCreateView(final LayoutInflater inflater,
                                 final ViewGroup container,
                                 final Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_barcode, container, false);
    }

    @Override
    public void execOnActivityCreated(final Bundle savedInstanceState) {

        // 画面サイズ取得
        final DisplayMetrics metrics = new DisplayMetrics();
        final Context context = this.context;
        final WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
    }

    /**
     * エラーページ
     * @param errorCode errorCode
     */
    public final void showErrorPage(final String errorCode) {

        // The generic message is the default. Only "7000" swaps in the res_cd_8100 text and the
        // offline3 page; null and every other code get offline5.html.
        errorMessage = getString(R.string.error_msg_exception);
        final String url;
        if ("7000".equals(errorCode)) {
            errorMessage = getString(R.string.res_cd_8100);
            url = "file:///android_asset/offline3.html";
        } else {
            url = "file:///android_asset/offline5.html";
        }

        final WebView view = getConfiguredWebView();
        view.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(final WebView view, final String url) {

                // errorMessage is read when the page finishes loading, so the page's setMessage
                // function gets the value the field holds at that moment.
                final String js = "javascript:setMessage('"
                        + errorMessage
                        + "')";
                view.loadUrl(js);
            }
        });

        // エラー画面を表示
        view.loadUrl(url);
    }

    /**
     * WebView の設定を行う
     * @return 設定済WebView
     */
    public final WebView getConfiguredWebView() {

        // Needs the fragment's view to exist already, and returns the same WebView each time with
        // its cache cleared and no-cache loading set.
        final WebView view = getView().findViewById(R.id.main_webView);
        final WebSettings settings = view.getSettings();

        // キャッシュ無効
        view.clearCache(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // JavaScript有効
        settings.setJavaScriptEnabled(true);

        // ズーム操作有効
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        // User-Agent の設定
        final String userAgent = settings.getUserAgentString();
        // The suffix is added only when it is missing, so repeated calls don't stack it:
        // "Mozilla/5.0" becomes "Mozilla/5.0 Android apps" on the first call and stays that way
        // after.
        if (b_2.a(userAgent)) {
            settings.setUserAgentString(" Android apps");
        } else if (!userAgent.contains(" Android apps")) {
            settings.setUserAgentString(userAgent + " Android apps");
        }

        return view;
    }
}
