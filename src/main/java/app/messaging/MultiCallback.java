package app.messaging;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.google.zxing.client.android.Intents;

import jp.co.evvario.jrepoint.controller.checkin.EventCheckinFragment;

/**
 * Callback whose role is chosen by kind, like the app's other multi-role callbacks.
 * Kind 2: the result of the QR scanner started by the event check-in page.
 * Kind 8: the marketing SDK is ready; the member's marketing key (LoginBean.smcKey) becomes its profile id.
 * Kind 24: the FCM registration token task of FcmTokenTask has completed; a token also goes to the marketing push module.
 */
public final class MultiCallback implements ActivityResultCallback<ActivityResult>,
        com.salesforce.marketingcloud.sfmcsdk.SFMCSdkReadyListener,
        com.google.android.gms.tasks.OnCompleteListener<String> {
    public final int kind;
    public final Object target;

    public MultiCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        switch (kind) {
            case 2: {
                EventCheckinFragment fragment = (EventCheckinFragment) target;
                // Only a scan (RESULT_OK) carries a code. Cancel, barcode mode (1) and a denied
                // camera (0) leave the page as it is.
                Intent data = result.getData();
                if (result.getResultCode() != Activity.RESULT_OK || data == null) {
                    return;
                }
                String code = data.getStringExtra(Intents.Scan.RESULT);
                if (code == null || code.isEmpty()) {
                    return;
                }
                // The code is queued and reaches the page as qrCodeGet after the next station fix,
                // so a lookup is started now.
                fragment.pendingQrCode = code;
                if (fragment.locationTask != null) {
                    fragment.locationTask.start();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void ready(com.salesforce.marketingcloud.sfmcsdk.SFMCSdk sdk) {
        if (kind == 8 && target instanceof app.data.LoginBean) {
            String smcKey = ((app.data.LoginBean) target).smcKey;
            if (smcKey != null && !smcKey.isEmpty()) {
                sdk.getIdentity().setProfileId(smcKey);
            }
        }
    }

    @Override
    public void onComplete(com.google.android.gms.tasks.Task<String> task) {
        if (kind == 24 && target instanceof app.data.CallResult) {
            app.data.CallResult result = (app.data.CallResult) target;
            if (task.isSuccessful()) {
                result.data = task.getResult();
                result.success = true;
                com.salesforce.marketingcloud.sfmcsdk.SFMCSdk.requestSdk(sdk -> sdk.mp(new app.api2.PushReadyListener(task)));
            } else {
                result.error = task.getException();
            }
        }
    }
}
