/*
 * Opens the notice dialog activity twice with the same NoticeData. The positive button starts
 * StartActivity with launch type 2 and the notice passed on, and finishes the dialog. The negative
 * button only finishes it and starts nothing.
 */
package jp.co.evvario.jrepoint.controller.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import app.data.NoticeData;
import jp.co.evvario.jrepoint.AppRunner;
import jp.co.evvario.jrepoint.controller.boot.StartActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NotifyDialogActivityTest {
  @Test
  public void okStartsTheAppWithTheNoticeAndCancelOnlyCloses() {
    NoticeData notice = new NoticeData();
    notice.noticeType = "5";
    notice.stationCode = "1001";
    notice.title = "Check in nearby";
    // A new AppRunner opens each dialog, and the dialog's buttons are reached through
    // Robolectric's latest AlertDialog.
    Activity dialog = new AppRunner().open(new Intent(RuntimeEnvironment.getApplication(), NotifyDialogActivity.class).putExtra("notice_data", notice));
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Runs the click work posted to the main looper before the started intent is read.
    shadowOf(Looper.getMainLooper()).idle();
    Intent start = shadowOf(dialog).getNextStartedActivity();
    assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
    assertEquals(2, start.getIntExtra("key_launch_type", 0));
    // The notice travels as a Parcelable extra, and its station code must survive the trip.
    assertEquals("1001", ((NoticeData) start.getParcelableExtra("notice_data")).stationCode);
    assertTrue(dialog.isFinishing());

    dialog = new AppRunner().open(new Intent(RuntimeEnvironment.getApplication(), NotifyDialogActivity.class).putExtra("notice_data", notice));
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(dialog.isFinishing());
    // getNextStartedActivity gives null when no activity was started.
    assertEquals(null, shadowOf(dialog).getNextStartedActivity());
  }
}
