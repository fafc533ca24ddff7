/*
 * Reacts to the outcome of a biometric prompt on behalf of a BaseActivity. A match makes the
 * activity load its web view with the offline flag fixed at construction. An error and a failed
 * attempt both show the common system-error dialog, differing only in the kind handed to
 * DialogClickHandler: 4 for errors and 5 for failures.
 */
package app.base;

import androidx.biometric.BiometricPrompt;
import jp.co.evvario.jrepoint.R;
import kotlin.jvm.internal.Intrinsics;

public final class AuthCallback extends BiometricPrompt.AuthenticationCallback {
    public final BaseActivity activity;
    public final boolean showOffline;

    @Override // BiometricPrompt.AuthenticationCallback
    public final void onAuthenticationError(int errorCode, CharSequence errString) {
        Intrinsics.checkNotNullParameter(errString, "errString");
        this.activity.showErrorDialog(this.activity.getString(R.string.common_error), this.activity.getString(R.string.system_error_dialog_message), new DialogClickHandler(this.activity, 4));
    }

    @Override // BiometricPrompt.AuthenticationCallback
    public final void onAuthenticationFailed() {
        // A single non-matching attempt already raises the dialog here, whereas kind 0 of
        // AuthResultCallback ignores such attempts.
        this.activity.showErrorDialog(this.activity.getString(R.string.common_error), this.activity.getString(R.string.system_error_dialog_message), new DialogClickHandler(this.activity, 5));
    }

    @Override // BiometricPrompt.AuthenticationCallback
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        Intrinsics.checkNotNullParameter(result, "result");
        this.activity.loadWebView(this.showOffline);
    }

    public AuthCallback(BaseActivity baseActivity, Exception exception, boolean showOffline) {
        this.activity = baseActivity;
        this.showOffline = showOffline;
    }
}
