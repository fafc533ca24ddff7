/*
 * Handles a button press in a dialog shown by a BaseActivity; kind chooses the action. Kinds 0 and
 * 1 finish with result 99, kind 2 retries the preload, and kind 3 opens the login screen. Kind 4
 * and every unlisted kind share one path. LoadingActivity simply finishes with 0. Other screens
 * turn on NetworkUtils.debugMode, then either restart at StartActivity when
 * NetworkUtils.loginRequired is set or recheck the login state.
 */
package app.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;

import app.network.NetworkUtils;
import jp.co.evvario.jrepoint.controller.boot.StartActivity;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final BaseActivity activity;

    public DialogClickHandler(BaseActivity baseActivity, int kind) {
        this.kind = kind;
        this.activity = baseActivity;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        final BaseActivity baseActivity = this.activity;
        switch (this.kind) {
            case 0:
                baseActivity.finishWithResult(99);
                break;
            case 1:
                baseActivity.finishWithResult(99);
                // Kind 1 differs from kind 0 only by cancelling the dialog after the finish
                // request.
                dialogInterface.cancel();
                break;
            case 2:
                // A failure in the retried preload is shown through showError rather than thrown
                // out of the click callback, and the dialog is cancelled either way.
                try {
                    baseActivity.onPreload();
                }
                catch (Exception ex) {
                    baseActivity.showError(ex);
                }
                dialogInterface.cancel();
                break;
            case 3:
                baseActivity.startLoginActivity();
                break;
            case 4:
                // getLocalClassName drops the app's package prefix, so this string matches this
                // app's LoadingActivity.
                if (baseActivity.getLocalClassName().equals("controller.boot.LoadingActivity")) {
                    baseActivity.finishWithResult(0);
                    break;
                }
                NetworkUtils.debugMode = true;
                // The flag is cleared and StartActivity is launched with dsp_id 2 and launch type
                // 0 above a cleared back stack, then the process is killed. The launch request
                // already sits with the system, so the screen starts in a fresh process with all
                // static state reset.
                if (NetworkUtils.loginRequired) {
                    NetworkUtils.loginRequired = false;
                    final Intent intent = new Intent(baseActivity, StartActivity.class);
                    intent.putExtra("dsp_id", 2);
                    intent.putExtra("key_launch_type", 0);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    baseActivity.startActivity(intent);
                    Process.killProcess(Process.myPid());
                    break;
                }
                baseActivity.checkLoginState("");
                break;
            default:
                if (baseActivity.getLocalClassName().equals("controller.boot.LoadingActivity")) {
                    baseActivity.finishWithResult(0);
                    break;
                }
                NetworkUtils.debugMode = true;
                if (NetworkUtils.loginRequired) {
                    NetworkUtils.loginRequired = false;
                    final Intent intent2 = new Intent(baseActivity, StartActivity.class);
                    intent2.putExtra("dsp_id", 2);
                    intent2.putExtra("key_launch_type", 0);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    baseActivity.startActivity(intent2);
                    Process.killProcess(Process.myPid());
                    break;
                }
                baseActivity.checkLoginState("");
                break;
        }
    }
}
