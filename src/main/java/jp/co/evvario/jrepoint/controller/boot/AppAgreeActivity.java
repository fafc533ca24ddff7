/*
 * Shows the user agreement in a WebView and reacts to the agree and disagree buttons. Agreeing
 * stores the agreed version, which comes from the launching intent, and then starts FirstActivity
 * or moves on to the guest top or main screen, depending on the push launch type, the notice's
 * transition type and the login state. Either button then closes this activity.
 */
package jp.co.evvario.jrepoint.controller.boot;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import c.c.a.a.i.d.e_2;

import shared.app.core.common.base.BaseActivity;
import shared.app.core.common.model.NoticeData;
import shared.app.core.common.model.VersionInfo;
import shared.app.core.common.util.AppState;
import shared.app.core.common.util.LaunchType;
import shared.app.core.common.util.UrlUtil;

import f.a.a.a.b_2;

import jp.co.evvario.jrepoint.R;
import jp.co.evvario.jrepoint.controller.MainActivity;
import jp.co.evvario.jrepoint.controller.top.GuestTopActivity;
import jp.co.evvario.jrepoint.controller.welcome.FirstActivity;

/**
 * ユーザ規約同意画面用Activity
 */
public class AppAgreeActivity extends BaseActivity {

    /**
     * アプリバージョン保持用変数
     */
    public VersionInfo versionInfo = null;

    @Override
    public void execOnCreate(final Bundle savedInstanceState) {

        setContentView(R.layout.activity_app_agree);

        // ユーザ規約表示用 WebView
        final WebView beforeVer = findViewById(R.id.user_policy);
        // The view is cleared and set to load without cache before the URL loads, so the agreement
        // is fetched fresh each time.
        beforeVer.clearCache(true);
        beforeVer.setWebViewClient(new WebViewClient());
        final WebSettings beforeVerSetting = beforeVer.getSettings();
        beforeVerSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // User-Agent の設定
        final String userAgent = beforeVerSetting.getUserAgentString();
        if (b_2.a(userAgent)) {
            beforeVerSetting.setUserAgentString(" Android apps");
        } else if (!userAgent.contains(" Android apps")) {
            beforeVerSetting.setUserAgentString(userAgent + " Android apps");
        }

        // The agreement URL goes through UrlUtil.buildUrl with this activity, and the page opens
        // in the plain WebViewClient set above.
        beforeVer.loadUrl(UrlUtil.buildUrl(activity, "https://www.rewards.example/agreement/"));

        // 同意する
        findViewById(R.id.agree_tv).setOnClickListener(this);
        // しない
        findViewById(R.id.not_agree_tv).setOnClickListener(this);

        // The intent must carry "ver_info": the agree handler calls getVersion on this value.
        versionInfo = getIntent().getParcelableExtra("ver_info");
    }

    /**
     * クリックイベント
     * @param view View
     */
    @Override
    public void onViewClick(final View view) {

        // 押下されたボタンに応じて処理
        switch (view.getId()) {
            case R.id.agree_tv:
                // ユーザ規約に同意（同意ボタン押下）

                // 初回起動かを判定
                final Boolean firstFlg = b_2.a(e_2.b(this));

                // 同意したバージョンを保存
                e_2.c(this, versionInfo.getVersion());

                // firstFlg is worked out from e_2.b before e_2.c stores the agreed version, so it
                // reflects the state from before this agreement.
                if (firstFlg) {
                    // 初回か
                    // FirstActivityを呼び出す
                    startActivity(new Intent(this, FirstActivity.class));
                } else {

                    // The notice data from this activity's intent is passed on unchanged to
                    // whichever top screen starts.
                    final Intent intent = new Intent();
                    NoticeData noticeData = getIntent().getParcelableExtra("notice_data");
                    intent.putExtra("notice_data", noticeData);

                    // 起動したアクティビティを切替
                    if (AppState.launchType == LaunchType.PushNotify.ordinal()
                            && (b_2.b(noticeData.transitionType, "3")
                            || b_2.b(noticeData.transitionType, "4")
                            || b_2.b(noticeData.transitionType, "5"))
                            || !AppState.isLoggedIn()) {
                        // Because && binds tighter than ||, the guest top opens when a push launch
                        // carries transition type 3, 4 or 5, or when no user is logged in.
                        // noticeData is only read on a push launch.
                        intent.setClass(this, GuestTopActivity.class);
                    } else {
                        intent.setClass(this, MainActivity.class);
                    }

                    // NEW_TASK with CLEAR_TOP clears any activities above an existing instance of
                    // the target in its task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }

                // Runs on both agree paths, after the next activity has started.
                closeActivity();
                break;
            case R.id.not_agree_tv:
                // 非同意（同意しないボタン押下）
                closeActivity();
                break;
            default:
                break;
        }
    }
}
