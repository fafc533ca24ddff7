package app.base;

import biometric.BiometricResult;
import callback.BiometricCallback;
import jp.co.evvario.jrepoint.R;
import runtime.Intrinsics;

/**
 * Error and failure show the same system error dialog and differ only in the DialogClickHandler
 * kind. Success loads the web view with the showOffline flag given at construction.
 */
public final class AuthCallback extends BiometricCallback {
    public final BaseActivity activity;
    public final boolean showOffline;

    @Override // callback.BiometricCallback
    public final void onAuthError(CharSequence errString) {
        Intrinsics.checkNotNullParameter(errString, "errString");
        this.activity.showErrorDialog(this.activity.getString(R.string.common_error), this.activity.getString(R.string.system_error_dialog_message), new DialogClickHandler(this.activity, 4));
    }

    @Override // callback.BiometricCallback
    public final void onAuthFailed() {
        this.activity.showErrorDialog(this.activity.getString(R.string.common_error), this.activity.getString(R.string.system_error_dialog_message), new DialogClickHandler(this.activity, 5));
    }

    @Override // callback.BiometricCallback
    public final void onAuthSucceeded(BiometricResult result) {
        Intrinsics.checkNotNullParameter(result, "result");
        this.activity.loadWebView(this.showOffline);
    }

    public AuthCallback(BaseActivity baseActivity, Exception exception, boolean showOffline) {
        this.activity = baseActivity;
        this.showOffline = showOffline;
    }
}
