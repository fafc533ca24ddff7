/*
 * Feeds one data-only FCM message to PushMessagingService and checks the notification it posts.
 * The title key becomes the notification title. The tap intent opens NotifyDialogActivity with a
 * NoticeData parcel carrying the alert text and the URL.
 */
package app.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import app.data.NoticeData;
import com.google.firebase.messaging.RemoteMessage;
import jp.co.evvario.jrepoint.controller.notice.NotifyDialogActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {
  @Test
  public void marketingPushPostsNoticeOpeningNotifyDialog() {
    // The title, alert and url keys map to the notification title and to the notice's message and
    // url fields.
    RemoteMessage message = new RemoteMessage.Builder("x").addData("_m", "m1").addData("title", "Campaign")
        .addData("alert", "Points x2").addData("url", "https://www2.rewards.example/app/campaign").build();
    // Robolectric creates the service and onMessageReceived is called directly, without Firebase
    // delivery.
    Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(message);

    NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    // Only the first posted notification is read, so the message must post at least one.
    Notification notification = shadowOf(manager).getAllNotifications().get(0);
    assertEquals("Campaign", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    // The saved intent inside the content PendingIntent is the one Android would start when the
    // notification is tapped.
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(NotifyDialogActivity.class.getName(), tap.getComponent().getClassName());
    NoticeData notice = tap.getParcelableExtra("notice_data");
    assertEquals("Points x2", notice.message);
    assertEquals("https://www2.rewards.example/app/campaign", notice.url);
  }
}
