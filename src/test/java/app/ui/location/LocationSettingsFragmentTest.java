/*
 * Tests the app settings screen (LocationSettingsFragment) under Robolectric. Each test stores
 * switch values in the cached basic info, narrows what the device offers from the all-on state set
 * up front, opens the screen and reads each row from the colour of its end drawable. Tests that
 * log in first check that tapping a row sends the switch to the API server, stores it and redraws
 * the row. The area-notice test follows this into the location monitor service, its delayed notice
 * and the check-in the notice leads to.
 */
package app.ui.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.hardware.biometrics.BiometricManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import app.crypto.BasicInfoLoader;
import app.crypto.BasicInfoCache;
import app.data.NoticeData;
import app.data.UserInfo;
import app.network.NetworkUtils;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;
import jp.co.evvario.jrepoint.AppRunner;
import jp.co.evvario.jrepoint.R;
import jp.co.evvario.jrepoint.TestLogin;
import jp.co.evvario.jrepoint.controller.MainActivity;
import jp.co.evvario.jrepoint.controller.SubActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class LocationSettingsFragmentTest {
  /**
   * Both location permissions are always granted or denied together.
   */
  private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
  private final Application app = RuntimeEnvironment.getApplication();
  private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
  private AppRunner runner;

  /**
   * Every device capability starts on (location, GPS, biometrics, secure keyguard), so each test
   * only switches off what it checks.
   */
  @Before
  public void setUp() {
    AppRunner.startServer();
    runner = new AppRunner();
    shadowOf(app).grantPermissions(LOCATION);
    shadowOf(lm).setLocationEnabled(true);
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    biometric().setCanAuthenticate(true);
    shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
  }

  /** Stores the switches: all/site notice, expiring-points notice, area notice, biometric lock, device lock. */
  private void store(String site, String exp, String area, String biometric, String lock) {
    // Loads the cached basic info, changes the flags and saves it back; the screen shows the
    // stored values when opened, so store must run before open.
    BasicInfoCache cache = BasicInfoLoader.load(app);
    UserInfo info = cache.basicData;
    info.flgSiteNotice = site;
    info.flgExpPtNotice = exp;
    info.flgAreaNotice = area;
    info.flgBiometricsUse = biometric;
    info.flgBarCodeBiometicsUse = lock;
    // A stay time of 10 matches the area test: no notice after 9 minutes inside a station's
    // radius, one after 10.
    info.areaStayTime = "10";
    info.firstStartDt = "20240401090000"; // started before: no first-launch pages
    cache.saveBasic(app, info);
  }

  private void login() {
    TestLogin.login(runner, "member01", "Passw0rd01");
    // Login has to land on MainActivity within a second, or later steps would run against the
    // wrong screen.
    assertTrue(runner.follow(1000) instanceof MainActivity);
  }

  /**
   * Finds the settings fragment in whichever activity follow returned.
   */
  private static LocationSettingsFragment settings(Activity activity) {
    return AppRunner.fragment(activity, LocationSettingsFragment.class);
  }

  /** The settings screen as the side menu opens it (SubActivity, dsp_id 80). */
  private LocationSettingsFragment open() {
    runner.open(new Intent(app, SubActivity.class).putExtra("dsp_id", 80));
    return settings(runner.follow(300));
  }

  /** The settings screen as the logged-in main screen's side menu opens it. */
  private LocationSettingsFragment openFromMenu() {
    TestLogin.tap(runner.last().findViewById(2131296628)); // side menu: app settings
    return settings(runner.follow(300));
  }

  /**
   * BiometricManager's shadow, which controls whether biometrics can authenticate and which
   * authenticator type is reported.
   */
  private ShadowBiometricManager biometric() {
    return Shadow.extract(app.getSystemService(BiometricManager.class));
  }

  /**
   * A row counts as on when its end compound drawable (index 2) is a GradientDrawable filled with
   * R.color.switch_on; any other colour is off.
   */
  private static boolean on(TextView row) {
    GradientDrawable icon = (GradientDrawable) row.getCompoundDrawables()[2];
    return icon.getColor().getDefaultColor() == row.getContext().getColor(R.color.switch_on);
  }

  private static Location at(double latitude, double longitude) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setTime(System.currentTimeMillis());
    return location;
  }

  @Test
  public void showsStoredSwitchesWithEveryRowUsable() {
    // The row getters do not line up with the flag names. getSiteRow and getExpRow show the site
    // notice, getAreaRow the expiring points, getLocationRow the area notice, getKeyguardRow the
    // biometric lock and getLockRow the device lock. Stored 1,0,1,0,1 therefore reads on, on, off,
    // on, off, on.
    store("1", "0", "1", "0", "1");
    LocationSettingsFragment f = open();
    assertTrue(on(f.getSiteRow()));
    assertTrue(on(f.getExpRow()));
    assertFalse(on(f.getAreaRow()));
    assertTrue(on(f.getLocationRow()));
    assertFalse(on(f.getKeyguardRow()));
    assertTrue(on(f.getLockRow()));
    // With every capability present, the header, notify and hide views all stay hidden.
    assertEquals(View.GONE, f.getHeaderView().getVisibility());
    assertEquals(View.GONE, f.getNotifyView().getVisibility());
    assertEquals(View.GONE, f.getHideRow().getVisibility());
    for (TextView row : new TextView[] {f.getSiteRow(), f.getExpRow(), f.getAreaRow(), f.getLocationRow(), f.getKeyguardRow(), f.getLockRow()})
      assertTrue(row.hasOnClickListeners());
  }

  @Test
  public void noticeRowsAreOffWhenNotificationsAreOff() {
    // Notifications are disabled for the whole app on the device.
    shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    store("1", "1", "0", "0", "0");
    LocationSettingsFragment f = open();
    // The header appears, and the three notice rows show off and ignore taps even though two flags
    // are stored as "1".
    assertEquals(View.VISIBLE, f.getHeaderView().getVisibility());
    for (TextView row : new TextView[] {f.getSiteRow(), f.getExpRow(), f.getAreaRow()}) {
      assertFalse(on(row));
      assertFalse(row.hasOnClickListeners());
    }
  }

  @Test
  public void areaRowIsOffWithoutLocationUntilPermissionIsGranted() {
    shadowOf(app).denyPermissions(LOCATION);
    store("0", "0", "1", "0", "0");
    LocationSettingsFragment f = open();
    // The notify view appears, and the area row (getLocationRow) is off and ignores taps although
    // its flag is "1".
    assertEquals(View.VISIBLE, f.getNotifyView().getVisibility());
    assertFalse(on(f.getLocationRow()));
    assertFalse(f.getLocationRow().hasOnClickListeners());

    shadowOf(app).grantPermissions(LOCATION);
    // The grant is applied to the application before the callback runs; grant result 0 is
    // PERMISSION_GRANTED.
    f.onRequestPermissionsResult(12345, LOCATION, new int[] {0, 0});
    assertEquals(View.GONE, f.getNotifyView().getVisibility());
    assertTrue(f.getLocationRow().hasOnClickListeners());
  }

  @Test
  public void lockRowsFollowWhatTheDeviceOffers() {
    store("0", "0", "0", "1", "1");
    // Biometrics cannot authenticate.
    biometric().setCanAuthenticate(false);
    biometric().setAuthenticatorType(11); // biometrics present, none enrolled
    LocationSettingsFragment f = open();
    // Without enrolled biometrics the biometric row hides, while the device-lock row stays.
    assertEquals(View.GONE, f.getKeyguardRow().getVisibility());
    assertEquals(View.VISIBLE, f.getLockRow().getVisibility());
    assertEquals(View.GONE, f.getHideRow().getVisibility());

    // Without a secure keyguard, the device-lock row hides and the hide row appears; the lock row
    // also reads off although its flag is "1".
    shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(false);
    f = open();
    assertEquals(View.GONE, f.getLockRow().getVisibility());
    assertEquals(View.VISIBLE, f.getHideRow().getVisibility());
    assertFalse(on(f.getLockRow()));

    biometric().setAuthenticatorType(0); // no biometric hardware
    shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
    // No biometric hardware with a secure keyguard gives the same rows as the first case.
    f = open();
    assertEquals(View.GONE, f.getKeyguardRow().getVisibility());
    assertEquals(View.VISIBLE, f.getLockRow().getVisibility());
    assertEquals(View.GONE, f.getHideRow().getVisibility());
  }

  @Test
  public void lockSwitchesAskForThePromptFirst() {
    store("0", "0", "0", "0", "0");
    LocationSettingsFragment f = open();
    // Tapping the off device-lock row raises a biometric prompt; the row turns on and "1" is
    // stored only after the prompt succeeds.
    f.getLockRow().performClick();
    runner.follow(300);
    // Completes the running prompt session as if the member had passed it.
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    runner.follow(300);
    assertTrue(on(f.getLockRow()));
    assertEquals("1", BasicInfoLoader.load(app).basicData.flgBarCodeBiometicsUse);

    // The biometric lock goes on through the second password: the screen finishes with 3.
    Activity sub = f.requireActivity();
    f.getKeyguardRow().performClick();
    runner.follow(300);
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    runner.follow(300);
    assertTrue(sub.isFinishing());
    assertEquals(3, shadowOf(sub).getResultCode());
  }

  @Test
  public void siteNoticeOffIsSentStoredAndShown() {
    // Logging in first makes the tap reach the API server, which records each member's notice
    // switches.
    login();
    store("1", "0", "0", "0", "0");
    LocationSettingsFragment f = openFromMenu();
    f.getExpRow().performClick(); // the site notice row
    runner.follow(1500);
    // Index 0 of the server's switch array is the site notice; the cache and both site rows change
    // along with it.
    assertEquals("0", AppRunner.server.noticeSwitches("member01")[0]);
    assertEquals("0", BasicInfoLoader.load(app).basicData.flgSiteNotice);
    assertFalse(on(f.getExpRow()));
    assertFalse(on(f.getSiteRow()));
  }

  @Test
  public void siteNoticeOnFetchesTheTokenThenIsSentStoredAndShown() {
    TestLogin.login(runner, "member02", "Passw0rd02"); // its site notices are off
    LocationSettingsFragment f = openFromMenu();
    assertFalse(on(f.getExpRow()));
    f.getExpRow().performClick(); // loader 29 (token), then the notice request
    // 3000 ms leaves room for the token load and the notice request, which run one after the
    // other.
    runner.follow(3000);
    assertEquals("1", AppRunner.server.noticeSwitches("member02")[0]);
    assertEquals("1", BasicInfoLoader.load(app).basicData.flgSiteNotice);
    assertTrue(on(f.getExpRow()));
  }

  @Test
  public void areaNoticeMonitorPostsANoticeThatLeadsToCheckin() throws Exception {
    // The same copy as AppRunner.storeStations, so the station list is on hand for the monitor
    // test.
    try (InputStream in = app.getAssets().open("station_location.json");
         OutputStream out = app.openFileOutput("station_location.json", Context.MODE_PRIVATE)) {
      in.transferTo(out);
    }
    login();
    store("0", "0", "0", "0", "0");
    // The last known fix lies away from the station position simulated later.
    shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(35.0, 139.0));
    LocationSettingsFragment f = openFromMenu();
    // Clears earlier starts so the next started service is the one this tap starts.
    shadowOf(app).clearStartedServices();
    f.getLocationRow().performClick();
    runner.follow(1500);
    // Index 2 of the server's switch array is the area notice.
    assertEquals("1", AppRunner.server.noticeSwitches("member01")[2]);
    Intent start = shadowOf(app).getNextStartedService();
    assertEquals("jp.co.evvario.jrepoint.service.action.START_MONITOR", start.getAction());

    // The service the action reaches (as the manifest routes it) watches the location.
    @SuppressWarnings("unchecked")
    Class<Service> type = (Class<Service>) Class.forName(app.getPackageManager().resolveService(start, 0).serviceInfo.name);
    // The service gets the START_MONITOR intent with start id 1; the stop later uses id 2.
    ServiceController<Service> monitor = Robolectric.buildService(type, start).create().startCommand(0, 1);
    shadowOf(lm).simulateLocation(at(35.6813, 139.7672)); // within station 1001's radius
    // Nine minutes inside station 1001's radius is still short of the stay time of 10, so nothing
    // is posted.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    assertEquals(0, shadowOf(nm).getAllNotifications().size());
    // One more minute reaches the stay time and exactly one notice is posted.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
    List<Notification> posted = shadowOf(nm).getAllNotifications();
    assertEquals(1, posted.size());

    // Turning the area notice off stops the monitor.
    f.getLocationRow().performClick();
    runner.follow(1500);
    Intent stop = shadowOf(app).getNextStartedService();
    assertEquals("jp.co.evvario.jrepoint.service.action.STOP_MONITOR", stop.getAction());
    // Delivering the stop intent to the same running service lets it stop itself.
    monitor.withIntent(stop).startCommand(0, 2);
    assertTrue(shadowOf(monitor.get()).isStoppedBySelf());

    // The notice's tap opens the notice dialog; its OK leads to check-in for station 1001.
    Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
    // The notice carries the code of the station whose radius the simulated fix fell in.
    assertEquals("1001", ((NoticeData) tap.getParcelableExtra("notice_data")).stationCode);
    runner.open(tap);
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Activity last = runner.follow(2000);
    // retryCount, which each AppRunner resets to 0, reads 2 once the notice's OK has been followed
    // into check-in.
    assertEquals(2, NetworkUtils.retryCount);
    assertEquals(5, ((app.base.BaseActivity) last).requestCode);
  }
}
