/*
 * Turns a dialog button press into a LoadingActivity step. Kind 0 opens the main screen, and every
 * other kind, including 1, opens the app store. The pressed button index is ignored.
 */
package app.dialog;

import android.content.DialogInterface;

import kotlin.jvm.internal.Intrinsics;

import jp.co.evvario.jrepoint.controller.boot.LoadingActivity;

public final class LoadingDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final LoadingActivity activity;

    /**
     * Arguments come as activity then kind, and kind alone chooses the action later.
     */
    public LoadingDialogClickListener(final LoadingActivity loadingActivity, int kind) {

        this.kind = kind;
        this.activity = loadingActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind){
            case 0:
                LoadingActivity loadingActivity = this.activity;
                // Intrinsics.checkNotNullParameter throws if the activity is null.
                Intrinsics.checkNotNullParameter(loadingActivity, "this$0");
                loadingActivity.startMainActivity();
                break;
            case 1:
                loadingActivity = this.activity;
                Intrinsics.checkNotNullParameter(loadingActivity, "this$0");
                loadingActivity.openAppStore();
                break;
            default:
                loadingActivity = this.activity;
                Intrinsics.checkNotNullParameter(loadingActivity, "this$0");
                loadingActivity.openAppStore();
                break;
        }
    }
}
