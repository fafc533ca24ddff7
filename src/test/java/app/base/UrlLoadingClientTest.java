/*
 * Feeds links into a web screen's WebViewClient the way the WebView would, and checks where each
 * one goes: dialer and mail intents, check-in screens, loads in place, the external browser, or
 * finishing back to the main screen. Sub screens are opened straight from an Intent carrying the
 * page's dsp_id and url, while the main screen comes from a member login. Each outcome is read
 * from Robolectric shadows: the next started Intent, the last URL the WebView loaded, the
 * activity's result code and whether it is finishing.
 */
package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import app.crypto.BasicInfoLoader;
import android.webkit.WebView;
import androidx.fragment.app.Fragment;
import app.network.NetworkUtils;
import app.network.ScreenPage;
import jp.co.evvario.jrepoint.AppRunner;
import jp.co.evvario.jrepoint.TestLogin;
import jp.co.evvario.jrepoint.controller.MainActivity;
import jp.co.evvario.jrepoint.controller.SubActivity;
import jp.co.evvario.jrepoint.controller.WebMainFragment;
import jp.co.evvario.jrepoint.controller.checkin.EventCheckinFragment;
import jp.co.evvario.jrepoint.controller.boot.StartActivity;
import jp.co.evvario.jrepoint.controller.login.LoginActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UrlLoadingClientTest {
  static final String SITE = "https://www2.rewards.example";

  static WebMainFragment web(BaseActivity activity) {
    for (Fragment f : activity.getSupportFragmentManager().getFragments())
      if (f instanceof WebMainFragment && ((WebMainFragment) f).webView != null) return (WebMainFragment) f;
    return null;
  }

  /** Hands the link to the page's client as the WebView does; returns true when the client took it. */
  static boolean tap(WebView view, String url) {
    return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, TestLogin.request(url));
  }

  static Intent next(Activity activity) {
    // getNextStartedActivity removes the intent it returns, so each call sees the next intent
    // started after the previous check.
    return shadowOf(activity).getNextStartedActivity();
  }

  static SubActivity sub(AppRunner runner, ScreenPage page) {
    // dsp_id is the page's ordinal in ScreenPage, so reordering that enum changes which screen
    // these tests open.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubActivity.class)
        .putExtra("dsp_id", page.ordinal()).putExtra("url", page.url);
    SubActivity sub = (SubActivity) runner.open(intent);
    runner.follow(300);
    return sub;
  }

  @Test
  public void subScreenLinksReachTheirActionsAndPageRules() {
    AppRunner.startServer();
    AppRunner runner = new AppRunner();
    NetworkUtils.loginRequired = false; // the logged-in flag: a member who is not logged in
    SubActivity sub = sub(runner, ScreenPage.NEWS_TOP);
    WebView view = web(sub).webView;
    assertEquals(SITE + "/news/", shadowOf(view).getLastLoadedUrl());

    // Each link the client takes returns true and queues an Intent, and next reads those intents
    // in order.
    assertTrue(tap(view, "tel:0120000000"));
    assertEquals(Intent.ACTION_DIAL, next(sub).getAction());
    assertTrue(tap(view, "mailto:info@rewards.example"));
    assertEquals(Intent.ACTION_SENDTO, next(sub).getAction());
    assertTrue(tap(view, "rewardsapp://keywordCheckIn?campaignid=KW001&stationcd=1001"));
    Intent keyword = next(sub);
    assertEquals(ScreenPage.CHECKIN_KEY.ordinal(), keyword.getIntExtra("dsp_id", -1));
    assertEquals("KW001", keyword.getStringExtra("campaignid"));
    // With loginRequired false, checkIn leads to LoginActivity, whereas keywordCheckIn opened
    // CHECKIN_KEY with its campaignid.
    assertTrue(tap(view, "rewardsapp://checkIn"));
    assertEquals(LoginActivity.class.getName(), next(sub).getComponent().getClassName());
    // same level, in the app's own pages: loads in place; a listed point page: external browser
    assertTrue(tap(view, ScreenPage.NEWS_CAMPAIGN.url));
    assertEquals(ScreenPage.NEWS_CAMPAIGN.url, shadowOf(view).getLastLoadedUrl());
    assertTrue(tap(view, SITE + "/point/stage/"));
    assertEquals(Intent.ACTION_VIEW, next(sub).getAction());
    // a level-2 page from a sub screen goes back to the main screen
    assertTrue(tap(view, ScreenPage.TOP.url));
    assertTrue(sub.isFinishing());
    assertEquals(100, shadowOf(sub).getResultCode());

    // A fresh screen is opened because the first one is already finishing; this one shows that
    // close finishes with result 0.
    SubActivity other = sub(runner, ScreenPage.NEWS_TOP);
    tap(web(other).webView, "rewardsapp://close");
    assertEquals(0, shadowOf(other).getResultCode());
    assertTrue(other.isFinishing());
  }

  @Test
  public void subScreenLinksToMainScreenPagesNeedNoMainScreen() {
    AppRunner.startServer();
    AppRunner runner = new AppRunner();
    // the point append and spend pages are left to the page's own WebView
    WebView view = web(sub(runner, ScreenPage.NEWS_TOP)).webView;
    assertFalse(tap(view, "https://www.rewards.example/member/point/append/"));
    assertFalse(tap(view, "https://www.rewards.example/member/point/spend/"));
    // the event check-in page's challenge link has no main screen tab to switch to
    SubActivity event = sub(runner, ScreenPage.EVENT_CHECKIN);
    WebView eventView = ((EventCheckinFragment) event.getSupportFragmentManager().getFragments().get(0)).webView;
    // The event screen's fragment is taken as the first in the manager and cast directly; the
    // client takes the link, yet the screen stays open.
    assertTrue(tap(eventView, "https://www.rewards.example/member/app-challenge/"));
    assertFalse(event.isFinishing());
  }

  @Test
  public void reviewFlagLeadsToOneReviewRequest() {
    AppRunner.startServer();
    AppRunner runner = new AppRunner();
    SubActivity sub = sub(runner, ScreenPage.NEWS_TOP);
    WebMainFragment page = web(sub);
    // a check-in page reports its result through the page's bridge, which sets the review flag
    ((WebBarcodeBridge) shadowOf(page.webView).getJavascriptInterface("HtmlViewer")).checkinResult("1");
    // With the flag set, this link is held back: the WebView stays on the news page, the
    // fragment's reviewFlag goes back to 0 and the stored flag becomes 1.
    assertTrue(tap(page.webView, ScreenPage.NEWS_CAMPAIGN.url));
    runner.follow(300);
    assertEquals(SITE + "/news/", shadowOf(page.webView).getLastLoadedUrl());
    assertEquals("0", page.reviewFlag);
    assertEquals("1", BasicInfoLoader.load(sub).basicData.getReviewFlag());
    // the cleared flag lets the next link through, with no second request to the review service
    assertTrue(tap(page.webView, ScreenPage.NEWS_CAMPAIGN.url));
    assertEquals(ScreenPage.NEWS_CAMPAIGN.url, shadowOf(page.webView).getLastLoadedUrl());
    int requests = 0;
    // Requests are counted from log lines under the PlayCore tag, so exactly one matching line
    // must appear across both taps.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PlayCore")) if (item.msg.contains("requestInAppReview")) requests++;
    assertEquals(1, requests);
  }

  @Test
  public void topScreenLinksReachTheirTabs() {
    AppRunner runner = new AppRunner();
    MainActivity main = (MainActivity) TestLogin.login(runner, "member01", "Passw0rd01");
    WebView view = web(main).webView;

    assertTrue(tap(view, "rewardsapp://checkIn"));
    // On the main screen checkIn sets requestCode to 5 instead of starting a screen, and a
    // CHALLENGE link sets requestCode to that page's ordinal and loads the page after follow.
    assertEquals(5, main.requestCode);
    assertTrue(tap(view, ScreenPage.CHALLENGE.url));
    runner.follow(300);
    assertEquals(ScreenPage.CHALLENGE.ordinal(), main.requestCode);
    // web(main) is looked up again after the switch instead of reusing view.
    assertEquals(ScreenPage.CHALLENGE.url, shadowOf(web(main).webView).getLastLoadedUrl());
    assertTrue(tap(web(main).webView, "rewardsapp://restart"));
    // restart leaves the main screen for StartActivity.
    assertEquals(StartActivity.class.getName(), next(main).getComponent().getClassName());
  }
}
