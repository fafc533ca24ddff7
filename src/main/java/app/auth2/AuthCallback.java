/*
 * Applies the result of a biometric prompt to the screen that opened it: kind 0 serves
 * PasswordFragment and kind 1 serves LocationSettingsFragment, fixed by which constructor ran. An
 * error or a rejected attempt writes "1" into the shared state holder. A success writes "0",
 * except when the location screen is finishing. On success the enabled flag picks the action. For
 * the password screen, it either reloads and verifies the saved password or turns the lock switch
 * on. For the location screen, it either finishes the activity or turns the device lock setting
 * on.
 */
package app.auth2;

import app.R;
import app.base.BaseActivity;
import app.base.BaseFragment;
import app.crypto.BasicInfoCache;
import app.data.UserInfo;
import app.ui.location.LocationSettingsFragment;
import app.util2.AppUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import app.crypto.BasicInfoLoader;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.Ref;

public final class AuthCallback extends BiometricPrompt.AuthenticationCallback {

    // 0: created by PasswordFragment, 1: created by LocationSettingsFragment
    public final int kind;
    /**
     * Status holder shared with the creator of the prompt; the callbacks write "0" or "1" into its
     * element.
     */
    public final Ref.ObjectRef state;
    /**
     * Selects the success branch; PasswordFragment passes its useSavedPassword argument here.
     */
    public final boolean enabled;
    public final BaseFragment owner;
    public final Context context;

    public AuthCallback(Ref.ObjectRef state, final boolean enabled, final PasswordFragment owner, Context context) {
        kind = 0;
        this.state = state;
        this.enabled = enabled;
        this.owner = owner;
        this.context = context;
    }

    public AuthCallback(final boolean enabled, final LocationSettingsFragment owner, Context context, Ref.ObjectRef state) {
        kind = 1;
        this.enabled = enabled;
        this.owner = owner;
        this.context = context;
        this.state = state;
    }

    /**
     * Any error, including the user dismissing the prompt, marks the state "1" for either kind.
     */
    @Override
    public final void onAuthenticationError(int errorCode, CharSequence errString) {
        switch (kind) {
            case 0:
                this.state.element = "1";
                break;
            default:
                this.state.element = "1";
                break;
        }
    }

    /**
     * A biometric reading that is not recognized also marks "1"; the prompt stays open for more
     * tries, so this can run several times before a final result.
     */
    @Override
    public final void onAuthenticationFailed() {
        switch (kind) {
            case 0:
                this.state.element = "1";
                break;
            default:
                this.state.element = "1";
                break;
        }
    }

    /**
     * Each branch casts owner back to the fragment type matching kind, which holds because each
     * constructor sets kind together with its owner type.
     */
    @Override
    public final void onAuthenticationSucceeded(final BiometricPrompt.AuthenticationResult result) {
        Ref.ObjectRef state = this.state;
        final Context ctx = this.context;
        final boolean enabled = this.enabled;
        BaseFragment owner = this.owner;
        int kind = this.kind;
        switch (kind) {
            case 0:
                state.element = "0";
                PasswordFragment pwdFragment = (PasswordFragment) owner;
                // With enabled true, the prompt stands in for typing. The encrypted copy under
                // "2ndPasswordE" is decrypted when non-empty, otherwise the plain "2ndPassword"
                // value is used. verifyPassword then sends it, or falls back to toggleLock if it
                // is empty.
                if (enabled) {
                    SharedPreferences preferences = ctx.getSharedPreferences("jp.co.evvario.jrepoint", 0);
                    String pwd = preferences.getString("2ndPasswordE", "");
                    pwdFragment.password = pwd.length() > 0 ? AppUtils.decryptString(preferences.getString("2ndPasswordE", "")) : preferences.getString("2ndPassword", "");
                    pwdFragment.verifyPassword();
                } else {
                    // With enabled false, toggleLock is turning the lock on, so lockOn, the switch
                    // icon and the stored offline flag all switch to on together.
                    final Context context = pwdFragment.requireContext();
                    pwdFragment.lockOn = true;
                    TextView toggleView = pwdFragment.toggleView;
                    final Drawable makeDrawable = ContextCompat.getDrawable(context, R.drawable.btn_on);
                    if (toggleView != null) {
                        toggleView.setCompoundDrawablesWithIntrinsicBounds(null, null, makeDrawable, null);
                    }
                    Context ctx2 = pwdFragment.requireContext();
                    BasicInfoCache cache = BasicInfoLoader.load(ctx2);
                    UserInfo userInfo = cache.basicData;
                    userInfo.flgOfflineBarCodeBiometicsUse = "1";
                    cache.saveBasic(ctx2, userInfo);
                }
                break;
            default:
                LocationSettingsFragment locFragment = (LocationSettingsFragment) owner;
                // For the location screen, enabled false finishes the host activity with result 3
                // and its closing transition, leaving the state untouched.
                if (!enabled) {
                    BaseActivity baseActivity = locFragment.baseActivity;
                    if (baseActivity != null) {
                        baseActivity.finishWithResult(3);
                    }
                    baseActivity = locFragment.baseActivity;
                    if (baseActivity != null) {
                        baseActivity.applyFinishTransition();
                    }
                } else {
                    // Since enabled is true here, this runs only when the fragment's keyguard
                    // request is true; then the pending and current settings, the stored flag and
                    // the lock row icon all switch to on.
                    if (enabled == locFragment.getLockKeyguardRequest()) {
                        locFragment.getPendingSettings().device = "1";
                        BasicInfoCache cache = BasicInfoLoader.load(ctx);
                        UserInfo userInfo = cache != null ? cache.basicData : null;

                        userInfo.flgBarCodeBiometicsUse = "1";
                        cache.saveBasic(ctx, userInfo);
                        locFragment.getCurrentSettings().device = "1";
                        TextView lockRow = locFragment.getLockRow();
                        final Drawable makeDrawable = ContextCompat.getDrawable(ctx, R.drawable.btn_on);
                        if (lockRow != null) {
                            lockRow.setCompoundDrawablesWithIntrinsicBounds(null, null, makeDrawable, null);
                        }
                    }
                    // Success marks "0" whether or not the request matched.
                    state.element = "0";
                }
                break;
        }
    }
}
