/*
 * Drives the boot path from the launcher through LoadingActivity. It covers a fresh install up to
 * the welcome screen, the forced and optional update dialogs, a maintenance reply, and restoring a
 * saved login. start() starts the server and launches the app with a new AppRunner.
 * shareSessionLogin logs in through LoginActivity's deep link and leaves a stored session for
 * later restarts. The restart tests enroll a strong biometric through TestLogin and then pass the
 * prompt. passBiometricPrompt fails if no prompt appears within 30 s, so those tests also check
 * that the device check is asked for.
 */
package jp.co.evvario.jrepoint.controller.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.webkit.WebView;
import app.network.NetworkUtils;
import app.network.ScreenPage;
import app.util2.AppUtils;
import java.io.File;
import jp.co.evvario.jrepoint.AppRunner;
import jp.co.evvario.jrepoint.R;
import jp.co.evvario.jrepoint.TestLogin;
import jp.co.evvario.jrepoint.controller.MainActivity;
import jp.co.evvario.jrepoint.controller.SubActivity;
import jp.co.evvario.jrepoint.controller.WebMainFragment;
import jp.co.evvario.jrepoint.controller.login.LoginActivity;
import jp.co.evvario.jrepoint.controller.login.LoginActivityTest;
import jp.co.evvario.jrepoint.controller.welcome.FirstActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void freshInstallSavesStationsAndShowsWelcomeScreen() {
    AppRunner runner = start();
    // A fresh install writes station_location.json to the files directory before the welcome
    // screen is shown.
    assertTrue(TestLogin.until(runner, () -> runner.last() instanceof FirstActivity));
    assertTrue(new File(app.getFilesDir(), "station_location.json").exists());
    WebView web = runner.last().findViewById(R.id.webview);
    // The welcome page's close link, handed to its WebView client, moves the app on to the main
    // screen.
    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, TestLogin.request("rewardsapp://close"));
    assertTrue(TestLogin.until(runner, () -> runner.last() instanceof MainActivity));
  }

  @Test
  public void versionCheckForcedAndOptionalUpdate() {
    // Version 0.9.0 is set so the version check answers with the forced-update dialog. Its
    // positive button opens the store entry for this package.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9.0";
    AppRunner runner = start();
    TestLogin.until(runner, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Runs the main looper so the store intent started by the click is recorded before it is read.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    Intent store = shadowOf(app).getNextStartedActivity();
    assertEquals("market://details?id=jp.co.evvario.jrepoint", store.getDataString());
    // above the minimum, below the latest, and 2.0.0 not offered yet (1.5.0 was): the optional
    // dialog; cancel goes on, nothing stored → main screen
    ShadowAlertDialog.reset();
    app.getSharedPreferences("jp.co.evvario.jrepoint", 0).edit().putString("androidLatestVersion", "1.5.0").commit();
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.5.0";
    AppRunner second = start();
    TestLogin.until(second, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog optional = ShadowAlertDialog.getLatestAlertDialog();
    // The optional dialog shows a negative button, and this test uses it to go on.
    assertEquals(android.view.View.VISIBLE, optional.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    optional.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(android.os.Looper.getMainLooper()).idle();
    // The check looks at every activity the runner opened, not only the newest.
    assertTrue(TestLogin.until(second, () -> second.opened.stream().anyMatch(a -> a instanceof MainActivity)));
  }

  @Test
  public void maintenanceReplyOpensMainScreenInMaintenanceMode() {
    AppRunner.startServer();
    // startServer comes first so that AppRunner.server exists before the flag is set. The finally
    // block clears the flag for the tests after this one.
    AppRunner.server.setMaintenance(true);
    try {
      AppRunner runner = start();
      assertTrue(TestLogin.until(runner, () -> runner.last() instanceof MainActivity));
      // LoadingActivity passes maintenance on as the "maintenance_mode" extra, and
      // MainActivityTest checks that same extra on its own.
      assertTrue(runner.last().getIntent().getBooleanExtra("maintenance_mode", false));
      assertEquals("file:///android_asset/offlineMaintenance.html",
          shadowOf((WebView) runner.last().findViewById(R.id.webview)).getLastLoadedUrl());
    } finally {
      AppRunner.server.setMaintenance(false);
    }
  }

  @Test
  public void tokenLoginIsRestoredAfterDeviceAuthentication() throws Exception {
    // The refresh token is read from the first login's MainActivity so it can be compared after
    // the restart.
    String token = AppUtils.getRefreshToken(shareSessionLogin(true));
    AppRunner runner = restartWithDeviceAuthentication();
    assertTrue(runner.opened.toString(), runner.last() instanceof MainActivity);
    // jreidAuthRestore replaced the refresh token
    assertNotEquals(token, AppUtils.getRefreshToken((MainActivity) runner.last()));
  }

  @Test
  public void rememberedLoginLogsInLoginlessAfterDeviceAuthentication() throws Exception {
    // Runs a normal form login before the share-key login without FIDO, and only then restarts.
    TestLogin.login();
    shareSessionLogin(false);
    AppRunner runner = restartWithDeviceAuthentication();
    assertTrue(runner.opened.toString(), runner.last() instanceof MainActivity);
  }

  @Test
  public void biometricStatusNeedingASecurityUpdateStillOpensTheMainScreen() throws Exception {
    shareSessionLogin(true);
    ShadowBiometricManager biometric = Shadow.extract(app.getSystemService(BiometricManager.class));
    biometric.setCanAuthenticate(false);
    // canAuthenticate is false, and this error constant is set as the reported status. The app
    // still has to open the main screen.
    biometric.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED); // the status reported
    AppRunner runner = start();
    assertTrue(runner.opened.toString(), TestLogin.until(runner, () -> runner.last() instanceof MainActivity));
  }

  @Test
  public void subScreenLoginLinkRestoresTheTokenLoginAndOpensTheMainScreen() throws Exception {
    shareSessionLogin(true);
    // in a new process (not logged in), a sub screen's page links to the login page
    NetworkUtils.loginRequired = false;
    TestLogin.enrollBiometric(app);
    AppRunner runner = new AppRunner();
    // ScreenPage.NEWS_TOP supplies both the dsp_id, as its ordinal, and the URL. The screen then
    // tags its web fragment with the enum name "NEWS_TOP".
    SubActivity sub = (SubActivity) runner.open(new Intent(app, SubActivity.class)
        .putExtra("dsp_id", ScreenPage.NEWS_TOP.ordinal()).putExtra("url", ScreenPage.NEWS_TOP.url));
    runner.follow(300);
    WebView web = ((WebMainFragment) sub.getSupportFragmentManager().findFragmentByTag("NEWS_TOP")).webView;
    // The sub screen's page hands the login link to its WebView client, which starts the device
    // check and the restore.
    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, TestLogin.request("https://www2.loyalty.example/login/"));
    // the device check passes and the token login is restored
    TestLogin.passBiometricPrompt(runner);
    assertTrue(runner.opened.toString(), TestLogin.until(runner, () -> runner.last() instanceof MainActivity));
    // Once the restore reaches the main screen, the sub screen that started it has been finished.
    assertTrue(sub.isFinishing());
  }

  private AppRunner start() {
    AppRunner.startServer();
    AppRunner runner = new AppRunner();
    runner.launch();
    return runner;
  }

  /** A first start, then a login through the external ID service's share key (FIDO: keep the token login). */
  private MainActivity shareSessionLogin(boolean fido) throws Exception {
    // Walks to the welcome screen first, so the login happens in the same state as after a first
    // start.
    AppRunner runner = start();
    TestLogin.until(runner, () -> runner.last() instanceof FirstActivity);
    LoginActivity login = TestLogin.open(runner);
    // With fido, the extra checkbox is ticked as well. Each tap waits 550 ms, which keeps it
    // outside the repeat-tap guard.
    if (fido) TestLogin.tap(login.findViewById(R.id.checkbox_notice_loginid));
    TestLogin.tap(login.findViewById(R.id.checkbox_notice_row));
    // The share key from LoginActivityTest.shareKey for member01 goes into the skey query of the
    // app's login deep link.
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("jrepointapp-jreid://login?skey="
        + LoginActivityTest.shareKey("member01", "Passw0rd01")));
    // setClass sends the VIEW intent straight to LoginActivity instead of resolving it through an
    // intent filter.
    link.setClass(app, LoginActivity.class);
    runner.open(link);
    assertTrue(TestLogin.until(runner, () -> runner.last() instanceof MainActivity));
    return (MainActivity) runner.last();
  }

  private AppRunner restartWithDeviceAuthentication() {
    // Enrolls the biometric before the launch, so the app sees an enrolled device from its first
    // check.
    TestLogin.enrollBiometric(app);
    AppRunner runner = start();
    TestLogin.passBiometricPrompt(runner);
    TestLogin.until(runner, () -> runner.last() instanceof MainActivity);
    return runner;
  }
}
