/*
 * Robolectric tests of the check-in screen, which SubActivity shows for dsp_id 5. Each test sets
 * location permissions and a device position through AppRunner, then moves the main looper clock
 * forward with idle so that posted and delayed work runs. It then reads the URL the screen's
 * WebView loaded last, or the screen or dialog it opened. setUp starts the server and stores the
 * stations before every test, so station lookups have data to work on.
 */
package jp.co.evvario.jrepoint.controller.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import app.api2.ApiRequestTask;
import app.base.AlertDialogFragment;
import app.data.CallResult;
import app.util2.AppUtils;
import java.time.Duration;
import jp.co.evvario.jrepoint.AppRunner;
import jp.co.evvario.jrepoint.R;
import jp.co.evvario.jrepoint.TestLogin;
import jp.co.evvario.jrepoint.controller.SubActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckinFragmentTest {
  /**
   * Both location permissions are granted or denied together, so neither fine nor coarse location
   * is left in between.
   */
  static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
  final Application app = RuntimeEnvironment.getApplication();
  final AppRunner runner = new AppRunner();

  @Before
  public void setUp() throws Exception {
    AppRunner.startServer();
    AppRunner.storeStations();
  }

  /**
   * Advances Robolectric's main looper by ms of simulated time and runs every task that falls due
   * in that time. Timed polls only run when the test calls this.
   */
  static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /**
   * dsp_id 5 picks the check-in screen. The 500 ms of looper time lets the screen's posted
   * start-up work run before the caller reads the WebView.
   */
  SubActivity openCheckin() {
    SubActivity activity = (SubActivity) runner.open(new Intent(app, SubActivity.class).putExtra("dsp_id", 5));
    idle(500);
    return activity;
  }

  /**
   * This is the URL recorded by the shadow of the WebView, so a later load replaces the value an
   * earlier call read.
   */
  static String pageUrl(Activity activity) {
    return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
  }

  @Test
  public void checkInPageNamesTheNearestStationOnlyWithinItsRadius() {
    shadowOf(app).grantPermissions(LOCATION);
    AppRunner.locateAt(35.683486, 139.767125); // 250 m north of 1001, whose radius is 300 m
    SubActivity activity = openCheckin();
    // The URL is the member number followed by "/0/". A station code and "/" are added only when
    // the device is inside that station's radius: 250 m against 300 m includes 1001, and 250 m
    // against 200 m leaves 1004 out.
    String base = "https://www2.rewards.example/member/checkin/" + AppUtils.getMemberNumber(app) + "/0/";
    assertEquals(base + "1001/", pageUrl(activity));

    AppRunner.locateAt(35.693171, 139.700258); // 250 m north of 1004, whose radius is 200 m
    idle(15000); // the next poll
    // The poll reloads the page, and with no station in range the URL drops back to the bare base.
    assertEquals(base, pageUrl(activity));
  }

  @Test
  public void deniedPermissionGivesThePageWithoutStation() {
    shadowOf(app).denyPermissions(LOCATION);
    AppRunner.locateAt(35.681236, 139.767125);
    SubActivity activity = openCheckin();
    assertEquals("https://www2.rewards.example/member/checkin/" + AppUtils.getMemberNumber(app) + "/0/", pageUrl(activity));
  }

  @Test
  public void lotteryLinkOpensTheLotteryPageWithAnIssuedToken() {
    TestLogin.login(runner, "member01", "Passw0rd01");
    shadowOf(app).grantPermissions(LOCATION);
    AppRunner.locateAt(35.681236, 139.767125);
    SubActivity activity = openCheckin();
    WebView web = activity.findViewById(R.id.webview);
    // Hands the rewardsapp link straight to the screen's WebViewClient, as if the page had
    // navigated to it.
    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, TestLogin.request("rewardsapp://checkIn?action=lottery"));
    runner.follow(1000);
    // The screen the lottery link opened is the last one the runner recorded. It must carry dsp_id
    // 6.
    Intent lottery = runner.last().getIntent();
    assertEquals(6, lottery.getIntExtra("dsp_id", 0));
    // The position set above is 1001's own coordinates, so the lottery URL names station 1001.
    String prefix = "https://www2.rewards.example/member/app-checkin/" + AppUtils.getMemberNumber(app) + "/1001/";
    assertTrue(lottery.getStringExtra("url"), lottery.getStringExtra("url").startsWith(prefix));
    // The issued token is appended after the prefix, so the URL must be longer than the prefix
    // alone.
    assertTrue(lottery.getStringExtra("url").length() > prefix.length());
  }

  @Test
  public void tokenErrorCodesShowTheirMessagesAndHintOpensTheHintPage() throws Exception {
    shadowOf(app).grantPermissions(LOCATION);
    SubActivity activity = openCheckin();
    CheckinFragment fragment = (CheckinFragment) activity.getSupportFragmentManager().findFragmentByTag("CHECKIN");
    // Each case pairs a result code with the name of the string resource its dialog must show. The
    // unlisted code 1234 expects the common message.
    String[][] cases = {{"3000", "caller_err_invalid"}, {"3010", "caller_err_login"}, {"1234", "caller_err_common"}};
    for (String[] c : cases) {
      // The loader and CallResult are built by hand and passed to onResultLoaded directly, as if
      // the API had answered with that result code and an empty ItemRecord.
      ApiRequestTask loader = new ApiRequestTask(app, 3);
      loader.requestId = 11;
      CallResult result = new CallResult();
      result.resultCode = c[0];
      result.data = new app.data.ItemRecord(null);
      fragment.onResultLoaded(loader, result);
      idle(100);
      // AlertDialogFragment keeps the dialog it showed in a static field, and the test reads it
      // from there.
      AlertDialog dialog = AlertDialogFragment.shownDialog;
      int id = app.getResources().getIdentifier(c[1], "string", app.getPackageName());
      // The result code is the assertion message, so a failure names the case that broke.
      assertEquals(c[0], app.getString(id), shadowOf(dialog).getMessage().toString());
      // Each dialog is closed with its positive button before the next case, so the next read of
      // shownDialog sees the new dialog.
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      idle(100);
    }

    Thread.sleep(500); // the app ignores a tap within 500 ms (wall clock) of the last one
    activity.findViewById(R.id.hint_title_tv).performClick();
    // The hint title opens a screen that carries the hint page URL as its url extra.
    Intent hint = shadowOf(activity).getNextStartedActivity();
    assertEquals("https://www2.rewards.example/member/checkin-hint/", hint.getStringExtra("url"));
  }
}
