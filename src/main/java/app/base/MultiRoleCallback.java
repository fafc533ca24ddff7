/*
 * One object serves two unrelated callbacks. As a window-insets listener it pads a view by the
 * system bar insets. As the Marketing Cloud notification builder it copies each push message into
 * a NoticeData, recreates the notice channel and builds the notification. It sets
 * NetworkUtils.channelName before calling createNotificationChannel, and the builder then uses
 * that name as its channel id. kind is stored, but neither callback reads it.
 */
package app.base;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import app.data.NoticeData;
import app.network.NetworkUtils;

import com.salesforce.marketingcloud.notifications.NotificationManager;
import com.salesforce.marketingcloud.notifications.NotificationMessage;

import java.util.Objects;

import jp.co.evvario.jrepoint.R;
import jp.co.evvario.jrepoint.controller.notice.NotifyDialogActivity;

public final class MultiRoleCallback implements OnApplyWindowInsetsListener, NotificationManager.NotificationBuilder {
    public final int kind;

    public MultiRoleCallback(final int kind) {
        this.kind = kind;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(final View view, final WindowInsetsCompat insets) {
        final Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        // Padding by the system bar insets keeps content out from under the status and navigation
        // bars. Returning the insets unconsumed lets child views see them too.
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return insets;
    }

    @Override
    public NotificationCompat.Builder setupNotificationBuilder(final Context context, final NotificationMessage notificationMessage) {
        final NoticeData noticeData = new NoticeData();
        noticeData.title = notificationMessage.title;
        noticeData.message = notificationMessage.alert;
        final String url = notificationMessage.url;
        if (url != null) {
            noticeData.url = url;
        }
        // The cast binds before %, so the millisecond clock is first cut to its low 32 bits; a
        // negative result stays negative after the modulo.
        noticeData.noticeId = (int)System.currentTimeMillis() % Integer.MAX_VALUE;
        Thread.currentThread().getName();
        Thread.currentThread().getName();
        NetworkUtils.channelName = context.getString(R.string.channel_notice_name);
        NetworkUtils.channelDescription = context.getString(R.string.channel_notice_description);
        final android.app.NotificationManager notificationManager = (android.app.NotificationManager)context.getSystemService("notification");
        // The channel name string serves as the channel id. A channel under the description-time
        // name is deleted before the channel is created again under the title string.
        final android.app.NotificationChannel notificationChannel = (notificationManager != null) ? notificationManager.getNotificationChannel(NetworkUtils.channelName) : null;
        if (notificationChannel != null) {
            notificationManager.deleteNotificationChannel(NetworkUtils.channelName);
        }
        NetworkUtils.channelName = context.getString(R.string.channel_notice_title);
        NetworkUtils.createNotificationChannel(context);
        noticeData.noticeId = (int)System.currentTimeMillis() % Integer.MAX_VALUE;
        noticeData.status = "2";
        final String channelName = NetworkUtils.channelName;
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelName);
        builder.setSmallIcon(R.mipmap.ic_notification);
        builder.setContentTitle(noticeData.title);
        final String message = noticeData.message;
        builder.setContentText(Objects.toString(message, ""));
        builder.setWhen(System.currentTimeMillis());
        builder.setDefaults(Notification.DEFAULT_ALL);
        // The light blinks blue, 3000 ms on and 1000 ms off.
        builder.setLights(Color.BLUE, 3000, 1000);
        // The pattern starts with a 1000 ms wait, then alternates 700 ms of vibration with 250 ms
        // pauses, three times.
        builder.setVibrate(new long[] { 1000L, 700L, 250L, 700L, 250L, 700L, 250L });
        builder.setAutoCancel(true);
        builder.setPriority(3);
        // A random request code keeps this PendingIntent apart from those of earlier
        // notifications, which the system would otherwise match and reuse. A tap opens
        // NotifyDialogActivity with the notice attached.
        final PendingIntent activity = PendingIntent.getActivity(context, kotlin.random.Random.Default.nextInt(), new Intent(context, NotifyDialogActivity.class).putExtra("notice_data", noticeData).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_MUTABLE);
        noticeData.status = "1";
        context.startActivity(NetworkUtils.createNoticeIntent(context, noticeData));
        // Routing the tap intent through the SDK lets Marketing Cloud record the open before
        // NotifyDialogActivity is shown.
        builder.setContentIntent(NotificationManager.redirectIntentForAnalytics(context, activity, notificationMessage, true));
        return builder;
    }
}
