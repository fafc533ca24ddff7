/*
 * Drives the keyword check-in screen through whole member flows under Robolectric. Each test logs
 * in, stores the station list and sets a GPS fix, then opens SubActivity with the extras the
 * page's link carries and lets AppRunner follow the app's work. The open, submit and text helpers
 * keep each test to what a member does: type a keyword, tap the button, confirm, then read the
 * result dialog. Results are read from view visibility, dialog texts, the activity's result code
 * and the fragment's timeout flag, so each assertion depends on the looper having been idled or
 * followed just before it.
 */
package app.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import app.base.AlertDialogFragment;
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
public class CheckinKeyFragmentTest {
  /**
   * The Robolectric application, used here to build intents, read string resources and grant or
   * deny permissions.
   */
  final Application app = RuntimeEnvironment.getApplication();
  final AppRunner runner = new AppRunner();

  /**
   * Each test starts logged in as member01, with the station list stored and both location
   * permissions granted, so the screen can read whatever fix AppRunner.locateAt sets.
   */
  @Before
  public void setUp() throws Exception {
    TestLogin.login(runner, "member01", "Passw0rd01");
    AppRunner.storeStations();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
  }

  /** The keyword screen as the page's keywordCheckIn:// link opens it. */
  SubActivity open(String station) {
    // SubActivity picks its screen from dsp_id; campaign KW001 stays fixed while the station code
    // varies per call.
    SubActivity activity = (SubActivity) runner.open(new Intent(app, SubActivity.class)
        .putExtra("dsp_id", 25).putExtra("campaignid", "KW001").putExtra("stationcd", station));
    // 800 ms of looper and background time lets the screen's loading settle before the caller
    // asserts on it.
    runner.follow(800);
    return activity;
  }

  /**
   * Returns the result dialog after confirming, or null for an empty keyword, which is rejected
   * inline without any dialog.
   */
  AlertDialog submit(Activity activity, String keyword) throws InterruptedException {
    shadowOf(Looper.getMainLooper()).idle(); // an alert closed before is gone
    Thread.sleep(500); // the app ignores a tap within 500 ms (wall clock) of the last one
    ((EditText) activity.findViewById(R.id.checkin_key_et)).setText(keyword);
    activity.findViewById(R.id.checkin_key_btn_tv).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // An empty keyword raises no confirm dialog, so there is nothing to press or return.
    if (keyword.isEmpty()) return null;
    AlertDialogFragment.shownDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // the confirm dialog
    // Following after the confirm lets the check-in request finish, so shownDialog is by then the
    // result dialog and not the confirm one.
    runner.follow(800);
    return AlertDialogFragment.shownDialog;
  }

  /**
   * Reads a TextView's current text by id as a plain String for assertEquals.
   */
  static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  @Test
  public void keywordCheckInShowsTheServersMessageOnceAndRejectsWrongOrEmptyKeywords() throws Exception {
    AppRunner.locateAt(35.681736, 139.767125); // 55 m from 1001
    SubActivity activity = open("1001");
    assertEquals("Check in at Central Station East Gate", text(activity, R.id.station_name));

    submit(activity, "");
    assertEquals(app.getString(R.string.checkin_key_empty), text(activity, R.id.notification_text));
    // The empty-keyword error also sets the input field's background drawable to level 1.
    assertEquals(1, activity.findViewById(R.id.checkin_key_et).getBackground().getLevel());

    // A wrong keyword yields a dialog with the not-yet-checked title; it is dismissed before the
    // next attempt.
    AlertDialog wrong = submit(activity, "ume");
    assertEquals(app.getString(R.string.checkin_key_checked_yet_title), shadowOf(wrong).getTitle().toString());
    wrong.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

    // With the right keyword, the dialog shows the title and message sent by the server, word for
    // word.
    AlertDialog done = submit(activity, "sakura");
    assertEquals("Check-in complete", shadowOf(done).getTitle().toString());
    assertEquals("Thank you for visiting Central. 10 points will be added.", shadowOf(done).getMessage().toString());
    done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idling after OK lets the dismissal finish the activity, which then carries result code 1.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
    assertEquals(1, shadowOf(activity).getResultCode());

    // Reopening for the same station shows the finished label and hides the keyword field, so no
    // second check-in is offered.
    SubActivity again = open("1001");
    assertEquals(View.VISIBLE, again.findViewById(R.id.checkinkey_fin_tv).getVisibility());
    assertEquals(View.GONE, again.findViewById(R.id.checkin_key_et).getVisibility());
  }

  @Test
  public void farFromTheStationOrWithoutACampaignThereNoPlaceIsShown() {
    AppRunner.locateAt(35.684386, 139.767125); // 350 m from 1001: beyond the 300 m limit
    SubActivity far = open("1001");
    assertEquals(View.VISIBLE, far.findViewById(R.id.checkin_key_no_place_tv).getVisibility());

    AppRunner.locateAt(35.655646, 139.756749); // at 1003, where KW001 does not run: 3010
    SubActivity none = open("1003");
    assertEquals(View.VISIBLE, none.findViewById(R.id.checkin_key_no_place_tv).getVisibility());
    // Even with no campaign at the station, the station name header is still filled in.
    assertEquals("Check in at Harbor", text(none, R.id.station_name));
  }

  @Test
  public void aSecondNoPlaceKeepsTheTimeoutAndLaterFixRestoresKeyInput() {
    String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    AppRunner.locateAt(35.684386, 139.767125); // 350 m from 1001: no place
    SubActivity activity = open("1001");
    // The fragment is fetched so the test can call its permission callback directly, as if a
    // location request had been answered.
    CheckinKeyFragment fragment = AppRunner.fragment(activity, CheckinKeyFragment.class);
    // the member then denies a location request: no place a second time
    fragment.onRequestPermissionsResult(12345, location, new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals(View.VISIBLE, activity.findViewById(R.id.checkin_key_no_place_tv).getVisibility());
    // Advancing 16 s takes the clock past the 15 s timeout; timeoutScheduled being false shows the
    // second no-place did not keep it pending.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
    assertFalse(fragment.timeoutScheduled); // the 15 s timeout has run

    AppRunner.locateAt(35.681736, 139.767125); // 55 m from 1001
    // A later grant with a fix 55 m away brings key input back: the no-place text hides and the
    // field has a key listener again, so it can be typed in.
    fragment.onRequestPermissionsResult(12345, location, new int[] {PackageManager.PERMISSION_GRANTED});
    runner.follow(800);
    assertEquals(View.GONE, activity.findViewById(R.id.checkin_key_no_place_tv).getVisibility());
    assertNotNull(((EditText) activity.findViewById(R.id.checkin_key_et)).getKeyListener());
  }
}
