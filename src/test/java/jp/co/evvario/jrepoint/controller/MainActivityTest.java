/*
 * Checks the main screen after a real login through TestLogin and AppRunner: the member header,
 * the unread badge, the tab pages, the side menu, logout, notices handed in through the
 * "notice_data" extra, the logged-out route to login, and maintenance replies. Each test uses its
 * own AppRunner, and the helpers wait past the app's 500 ms repeat-tap guard and then let the
 * runner advance so that posted work lands before the asserts. NetworkUtils.loginRequired, the
 * cookie store and AppRunner.server's maintenance flag are static, so they outlive a test. The
 * test that turns maintenance on turns it off again in a finally block.
 */
package jp.co.evvario.jrepoint.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import app.data.NoticeData;
import app.network.NetworkUtils;
import app.util2.AppUtils;
import jp.co.evvario.jrepoint.AppRunner;
import jp.co.evvario.jrepoint.R;
import jp.co.evvario.jrepoint.TestLogin;
import jp.co.evvario.jrepoint.controller.login.LoginActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * JUnit builds a new test instance for each test method, so this runner and the activities it
   * opened never carry over into another test.
   */
  private final AppRunner runner = new AppRunner();

  /**
   * Logs member01 in as a user would. It fails at once if submit returned null, which happens when
   * the login form showed its error text instead of reaching MainActivity. It then runs 500 ms
   * more so the screen's first loads finish before anything is read.
   */
  private MainActivity login() {
    MainActivity main = (MainActivity) TestLogin.login(runner, "member01", "Passw0rd01");
    assertNotNull(main);
    runner.follow(500);
    return main;
  }

  /** Clicks a view of the screen; the app ignores a second click within 500 ms. */
  private void click(Activity activity, int id) throws InterruptedException {
    // 510 ms is just past the app's 500 ms window, so this click is not dropped as a repeat of the
    // previous one. TestLogin.tap waits 550 ms for the same reason.
    Thread.sleep(510);
    activity.findViewById(id).performClick();
    // Lets the click's effects land before the caller asserts, such as a new activity, a fragment
    // switch or a dialog.
    runner.follow(500);
  }

  private static String webUrl(MainActivity main) {
    // Reads the URL last loaded into the WebView of the fragment held in frg_web_main, which is
    // the page the current tab shows.
    WebView web = ((WebMainFragment) main.getSupportFragmentManager().findFragmentById(R.id.frg_web_main)).webView;
    return shadowOf(web).getLastLoadedUrl();
  }

  /**
   * Simulates a launch from a notice. Only the type and the URL vary between tests, and the
   * station code is always "1001".
   */
  private MainActivity openWithNotice(String type, String url) {
    NoticeData notice = new NoticeData();
    notice.noticeType = type;
    notice.url = url;
    notice.stationCode = "1001";
    return (MainActivity) runner.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("notice_data", notice));
  }

  @Test
  public void mainScreenShowsMemberHeaderUnreadCountAndTabPages() throws Exception {
    MainActivity main = login();
    // The header masks the ID after its first two characters, so member01 is shown as "me***".
    assertEquals("Member ID: me***", ((TextView) main.findViewById(R.id.menu_member_id)).getText().toString());
    // member01 has read one of the three notices addressed to it
    TextView unread = main.findViewById(R.id.tab_unread_count);
    assertEquals("2", unread.getText().toString());
    assertEquals(View.VISIBLE, unread.getVisibility());
    // menu_disabled_stage_atta from the login reply switches its row off
    assertFalse(main.findViewById(R.id.menu_row_stage_progress).hasOnClickListeners());
    assertTrue(main.findViewById(R.id.menu_row_member_info).hasOnClickListeners());
    // The top tab's page is loaded with the query ?nolocation=1 appended.
    assertEquals("https://www2.rewards.example/member/app-top/?nolocation=1", webUrl(main));

    click(main, R.id.tab_coupon);
    assertEquals("https://www2.rewards.example/member/app-coupon/", webUrl(main));
    // Selecting the coupon tab swaps the main WebView's page and sets the tab icon's drawable
    // level to 2.
    assertEquals(2, ((ImageView) main.findViewById(R.id.tab_coupon)).getDrawable().getLevel());
  }

  @Test
  public void sideMenuOpensFromHeaderAndItsRowsOpenTheirPages() throws Exception {
    MainActivity main = login();
    click(main, R.id.header_button);
    // The open menu scrolls the content view by minus the menu's width. For a 300 px menu,
    // getScrollX() reads -300, and closing the menu with back returns it to 0.
    assertEquals(-main.getSideMenu().leftWidth, main.getSideMenu().contentView.getScrollX());
    main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    runner.follow(500);
    assertEquals(0, main.getSideMenu().contentView.getScrollX());

    click(main, R.id.menu_row_entry_history);
    // The entry-history row does not load into the main WebView. It starts a SubActivity that
    // carries the page as its "url" extra.
    Activity sub = runner.last();
    assertTrue(sub instanceof SubActivity);
    assertEquals("https://www2.rewards.example/member/entrylog/", sub.getIntent().getStringExtra("url"));

    // The notices row stores the server's last notice date, which clears the notice badge.
    click(main, R.id.menu_row_information);
    assertEquals("20250320100000", app.crypto.BasicInfoLoader.load(main).basicData.getLastInfoDisplayDate());
    assertEquals(0, main.findViewById(R.id.header_button).getBackground().getLevel());
  }

  @Test
  public void logoutEndsTheSessionAndOpensLogin() throws Exception {
    MainActivity main = login();
    click(main, R.id.menu_row_logout);
    // Logout first asks for confirmation in a dialog fragment tagged "MESSAGE", and its positive
    // button confirms.
    DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("MESSAGE");
    ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The logout request and the start of LoginActivity both have to complete, so this waits
    // longer than a click does.
    runner.follow(1000);
    assertTrue(runner.last() instanceof LoginActivity);
    // After logout the stored member number reads as an empty string, and loginRequired is false
    // again.
    assertEquals("", AppUtils.getMemberNumber(main));
    assertFalse(NetworkUtils.loginRequired);
    // The server expired the session cookie with its logout reply.
    assertTrue(NetworkUtils.INSTANCE.getCookieManager().getCookieStore().getCookies().stream()
        .noneMatch(c -> c.getName().equals("api_session")));
  }

  @Test
  public void noticesOpenTheScreensTheyName() throws Exception {
    login();
    // Notice type "5" with an empty URL sets requestCode to 5. The native fragment container is
    // shown and the web page is hidden.
    MainActivity main = openWithNotice("5", "");
    assertEquals(5, main.requestCode);
    assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).isHidden());
    assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frg_web_main).isHidden());

    openWithNotice("6", "https://www2.rewards.example/member/app-barcode-view/?via=login");
    // follow returns the newest activity. The barcode-view URL opens dsp_id 8, which
    // SubActivityTest shows is the id SubActivity uses for BarcodeFragment.
    assertEquals(8, runner.follow(500).getIntent().getIntExtra("dsp_id", 0));
    openWithNotice("6", "https://www2.rewards.example/member/secret-checkin/?cd=1");
    Activity secret = runner.follow(500);
    // The secret check-in URL opens dsp_id 79, and the full URL, query included, is passed on as
    // "service_url".
    assertEquals(79, secret.getIntent().getIntExtra("dsp_id", 0));
    assertEquals("https://www2.rewards.example/member/secret-checkin/?cd=1", secret.getIntent().getStringExtra("service_url"));
    main = openWithNotice("6", "https://www2.rewards.example/member/app-suica/?via=login");
    // This URL stays in the main screen's own WebView, and its query "?via=login" is stripped
    // before loading.
    assertEquals("https://www2.rewards.example/member/app-suica/", webUrl(main));
  }

  @Test
  public void loggedOutTabsAndLoginNoticesGoToTheLoginCheck() throws Exception {
    NetworkUtils.loginRequired = false; // a fresh process: nobody is logged in
    AppRunner.startServer();
    MainActivity main = (MainActivity) runner.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    // Without a session, opening the main screen at once starts an intent with dsp_id 81, the same
    // id that TestLogin.open gives LoginActivity.
    assertEquals(81, shadowOf(main).getNextStartedActivity().getIntExtra("dsp_id", 0));
    // The wait keeps the tab tap outside the 500 ms repeat-tap window. A logged-out tab tap goes
    // to LoginActivity.
    Thread.sleep(510);
    main.findViewById(R.id.tab_top).performClick();
    assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

    main = openWithNotice("6", "https://www2.rewards.example/member/app-barcode-view/?via=login");
    // When logged out, a notice URL is not opened directly. It travels unchanged as the "url"
    // extra of the LoginActivity intent.
    Intent login = shadowOf(main).getNextStartedActivity();
    assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    assertEquals("https://www2.rewards.example/member/app-barcode-view/?via=login", login.getStringExtra("url"));
  }

  @Test
  public void homeStatusMaintenanceReplyShowsTheBundledPage() throws Exception {
    MainActivity main = login();
    // The flag is set only after login, so the login replies themselves are not affected by
    // maintenance mode.
    AppRunner.server.setMaintenance(true);
    try {
      // once the home status has loaded, a later 8100 leaves the shown screen as it is
      runner.leaveAndReturn(main);
      runner.follow(1000);
      assertNotNull(main.findViewById(R.id.tab_top));
      // a new main screen's first refresh answered 8100 falls back to the bundled page
      main = (MainActivity) runner.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
      runner.follow(1000);
      assertEquals("file:///android_asset/offlineMaintenance.html", shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
    } finally {
      // The server is static and shared by every test, so leaving maintenance on would break the
      // tests that run after this one.
      AppRunner.server.setMaintenance(false);
    }
  }

  @Test
  public void maintenanceModeShowsTheBundledPageAndBackGoesHome() {
    // The "maintenance_mode" extra alone selects this path: no server is started and nobody is
    // logged in.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("maintenance_mode", true);
    MainActivity main = (MainActivity) runner.open(intent);
    assertEquals("file:///android_asset/offlineMaintenance.html", shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
    main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    // Back on this screen starts a home-category intent rather than returning to another of the
    // app's screens.
    assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
  }
}
