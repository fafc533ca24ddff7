/*
 * Reacts to a biometric prompt for a MailAuthFragment and records the outcome in a holder shared
 * with the code that created the prompt. When enabled, success clears the fragment's errors and
 * starts loader 8 with the stored auth key. When disabled, success only updates the fragment's
 * icon.
 */
package app.auth;

import android.content.Context;
import android.os.Bundle;
import app.crypto.BasicInfoLoader;

import androidx.biometric.BiometricPrompt;

import app.crypto.BasicInfoCache;
import app.data.UserInfo;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/**
 * Authentication callback for MailAuthFragment; the holder receives "0" on success and "1" otherwise.
 */
public final class FragmentAuthCallback extends BiometricPrompt.AuthenticationCallback {
    public final boolean enabled;
    public final MailAuthFragment fragment;
    /**
     * Shared with the code that built this callback. Each callback overwrites element, so only the
     * latest outcome is kept.
     */
    public final Ref.ObjectRef holder;

    public FragmentAuthCallback(boolean enabled, MailAuthFragment mailAuthFragment, Ref.ObjectRef holder) {
        this.enabled = enabled;
        this.fragment = mailAuthFragment;
        this.holder = holder;
    }

    @Override
    public final void onAuthenticationError(int errorCode, final CharSequence errString) {
        Intrinsics.checkNotNullParameter(errString, "errString");
        this.holder.element = "1";
    }

    @Override
    public final void onAuthenticationFailed() {
        this.holder.element = "1";
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        Intrinsics.checkNotNullParameter(result, "result");
        if (this.enabled) {
            this.fragment.clearErrors();
            Bundle bundle = new Bundle();
            Context requireContext = this.fragment.requireContext();
            Intrinsics.checkNotNullExpressionValue(requireContext, "requireContext()");
            MailAuthFragment mailAuthFragment = this.fragment;
            BasicInfoCache basicInfoCache = BasicInfoLoader.load(requireContext);
            UserInfo userInfo;
            // The key is null when no cache is stored or the cache has no basic data, and the
            // loader still starts.
            bundle.putString("auth_key", (basicInfoCache == null || (userInfo = basicInfoCache.basicData) == null) ? null : userInfo.authKey);
            mailAuthFragment.initLoader(8, bundle, mailAuthFragment);
        } else {
            this.fragment.updateIcon("1");
        }
        // This is set only after the branch finishes, so an exception from requireContext or the
        // loader leaves the holder unchanged.
        this.holder.element = "0";
    }
}
