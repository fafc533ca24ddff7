package app.checkin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import java.time.Duration;
import jp.co.evvario.jrepoint.AppRunner;
import jp.co.evvario.jrepoint.R;
import jp.co.evvario.jrepoint.TestLogin;
import jp.co.evvario.jrepoint.controller.SubActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SecretCheckInFragmentTest {
  static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

  /**
   * Half a second of looper time lets the location read and the JavaScript evaluation run.
   */
  static void idle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
  }

  @Test
  public void checkInLinkSendsTheNearestStationOrNoneWhenDenied() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    AppRunner.startServer();
    AppRunner.storeStations();
    shadowOf(app).grantPermissions(LOCATION);
    AppRunner.locateAt(35.681736, 139.767125); // 55 m from 1001
    SubActivity activity = (SubActivity) new AppRunner().open(new Intent(app, SubActivity.class).putExtra("dsp_id", 79)
        .putExtra("service_url", "https://www2.rewards.example/member/secret-checkin/?error_session=1"));
    idle();
    WebView web = activity.findViewById(R.id.webview);
    // The loaded URL lacks the error_session query that the intent carried.
    assertEquals("https://www2.rewards.example/member/secret-checkin/", shadowOf(web).getLastLoadedUrl());

    // Handing the link to the WebViewClient acts as the page navigating to it.
    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, TestLogin.request("rewardsapp://secretCheckIn?action=checkIn"));
    idle();
    assertEquals("secretCheckIn('1001')", shadowOf(web).getLastEvaluatedJavascript());

    shadowOf(app).denyPermissions(LOCATION);
    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, TestLogin.request("rewardsapp://secretCheckIn?action=checkIn"));
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    // Answers the app's own request with both permissions denied; -1 is
    // PackageManager.PERMISSION_DENIED.
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1, -1});
    idle();
    assertEquals("secretCheckIn('')", shadowOf(web).getLastEvaluatedJavascript());
  }
}
