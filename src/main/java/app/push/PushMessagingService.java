/*
 * Passes each incoming Firebase message and each new token to the SFMCSdk through requestSdk,
 * wrapping each in a listener handed to sdk.mp.
 */
package app.push;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk;

import app.api2.PushReadyListener;
import app.network.PushMessageListener;

/** Receives FCM messages and tokens and hands them to the marketing SDK's push module. */
public class PushMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        SFMCSdk.requestSdk(sdk -> sdk.mp(new PushMessageListener(message)));
    }

    @Override
    public void onNewToken(String token) {
        // Tasks.forResult wraps the token in an already completed Task, which is the form
        // PushReadyListener takes.
        SFMCSdk.requestSdk(sdk -> sdk.mp(new PushReadyListener(Tasks.forResult(token))));
    }
}
