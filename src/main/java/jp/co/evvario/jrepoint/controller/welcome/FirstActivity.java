package jp.co.evvario.jrepoint.controller.welcome;

import android.webkit.WebSettings;
import android.webkit.WebView;

import app.base.BaseActivity;
import app.base.UrlLoadingClient;
import app.network.ScreenPage;
import app.network.WebHelper;

import jp.co.evvario.jrepoint.R;

/**
 * Welcome screen: LoadingActivity opens it on the first launch and MainActivity from the menu and
 * the welcome link (extra call_from=1). It shows the welcome page in a WebView whose links
 * UrlLoadingClient mode 5 routes: the "close" link opens MainActivity unless requestCode is 1,
 * and then finishes this screen.
 */
public final class FirstActivity extends BaseActivity {

    @Override
    public void setupUi() {
        // call_from=1 (opened from the main screen) only closes; the first launch goes on to
        // MainActivity.
        requestCode = getIntent().getIntExtra("call_from", 0);
        setContentView(R.layout.activity_webview);
        WebView webView = findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new UrlLoadingClient(5, this));
        webView.loadUrl(ScreenPage.FIRST_AGREE.url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        WebHelper.logScreenView(ScreenPage.FIRST.ordinal());
    }
}
