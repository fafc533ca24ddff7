/*
 * Handles biometric prompt results for two callers, chosen by kind. For kind 0 it saves in the
 * stored user info whether authentication is still needed, then lets the barcode fragment react
 * and writes the outcome into the owner holder. For other kinds it drives the LoadingActivity
 * startup path. That path branches on the static network and foreground flags in NetworkUtils and,
 * when those fail, on the stored login flag.
 */
package app.auth;

import android.content.Context;
import android.os.Bundle;
import app.crypto.BasicInfoLoader;

import androidx.biometric.BiometricPrompt;

import app.base.BaseActivity;
import app.crypto.BasicInfoCache;
import app.data.UserInfo;
import app.network.NetworkUtils;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import jp.co.evvario.jrepoint.controller.boot.LoadingActivity;

import util.StringUtils;

/**
 * Authentication callback shared by two screens: kind 0 serves a BarcodeFragment (target)
 * and reports "0"/"1" into a holder (owner); any other kind serves the LoadingActivity.
 */
public final class LoadingAuthCallback extends BiometricPrompt.AuthenticationCallback {
    public final Object owner;
    public final Object target;
    /**
     * Fixed at construction. Every callback branches on 0 versus any other value.
     */
    public final int kind;

    /**
     * Kind 0 needs a BarcodeFragment target and a Ref.ObjectRef owner; any other kind casts both to
     * LoadingActivity. A wrong type fails only when a callback fires.
     */
    public LoadingAuthCallback(int kind, Object target, Object owner) {

        this.kind = kind;
        this.target = target;
        this.owner = owner;
    }

    @Override
    public final void onAuthenticationError(int errorCode, CharSequence errString) {
        Intrinsics.checkNotNullParameter(errString, "errString");
        switch (kind) {
            case 0: {
                BarcodeFragment barcodeFragment = (BarcodeFragment) target;
                Context requireContext = barcodeFragment.getContext();
                // Intrinsics.checkNotNull throws when the fragment is detached and has no context,
                // so nothing is saved in that case.
                Intrinsics.checkNotNull(requireContext);
                BasicInfoCache basicInfoCache = BasicInfoLoader.load(requireContext);
                UserInfo userInfo = basicInfoCache != null ? basicInfoCache.basicData : null;
                // A missing cache also ends here as a null userInfo, so after this check
                // basicInfoCache is non-null for saveBasic.
                Intrinsics.checkNotNull(userInfo);
                userInfo.authRequired = "1";
                basicInfoCache.saveBasic(requireContext, userInfo);
                // Runs after the save, so routing sees authRequired already set to "1".
                barcodeFragment.routeByStatus();
                ((Ref.ObjectRef) owner).element = "1";
                return;
            }
            default: {
                // The network flag is read once into a local, while appInForeground is read
                // directly from NetworkUtils.
                boolean networkAvailable = NetworkUtils.networkAvailable;
                LoadingActivity loadingActivity = (LoadingActivity) target;
                // Online and in the foreground, the launch flag is reset to "0" and saved before
                // the main screen opens. Otherwise login state is cleared only when loginFlag is
                // "1".
                if (networkAvailable && NetworkUtils.appInForeground) {
                    // User info is read from owner, but the main screen opens on target. For these
                    // kinds both are LoadingActivity instances.
                    LoadingActivity ownerActivity = (LoadingActivity) owner;
                    BasicInfoCache basicInfoCache = BasicInfoLoader.load(ownerActivity);
                    Intrinsics.checkNotNull(basicInfoCache);
                    UserInfo it = basicInfoCache.basicData;
                    Intrinsics.checkNotNull(it);
                    it.setRestoreFlag("0");
                    basicInfoCache.saveBasic(ownerActivity, it);
                    // Cleared before the main screen opens, so a later callback takes the other
                    // branch unless the flag is set again.
                    NetworkUtils.appInForeground = false;
                    loadingActivity.startMainActivity();
                } else {
                    // This branch loads the cache through the activity's activity field rather
                    // than through owner.
                    BaseActivity baseActivity = loadingActivity.activity;
                    BasicInfoCache basicInfoCache = BasicInfoLoader.load(baseActivity);
                    Intrinsics.checkNotNull(basicInfoCache);
                    UserInfo userInfo = basicInfoCache.basicData;
                    if (StringUtils.isEqual("1", userInfo != null ? userInfo.getLoginFlag() : null)) {
                        loadingActivity.clearLoginAndMoveToMain();
                    }
                }
                return;
            }
        }
    }

    @Override
    public final void onAuthenticationFailed() {
        // Other kinds do nothing on a rejected attempt, and only kind 0 records "1".
        if (kind == 0) {
            ((Ref.ObjectRef) owner).element = "1";
        }
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        Intrinsics.checkNotNullParameter(result, "result");
        switch (kind) {
            case 0: {
                BarcodeFragment barcodeFragment = (BarcodeFragment) target;
                Context requireContext = barcodeFragment.getContext();
                Intrinsics.checkNotNull(requireContext);
                BasicInfoCache basicInfoCache = BasicInfoLoader.load(requireContext);
                UserInfo userInfo2 = basicInfoCache != null ? basicInfoCache.basicData : null;
                Intrinsics.checkNotNull(userInfo2);
                // Marked as no longer needing authentication and saved before the loader starts.
                userInfo2.authRequired = "0";
                basicInfoCache.saveBasic(requireContext, userInfo2);
                Bundle bundle = new Bundle();
                Context requireContext2 = barcodeFragment.getContext();
                Intrinsics.checkNotNull(requireContext2);
                // The cache is loaded a second time, after the save above, to read the auth key. A
                // missing cache or missing basic data gives a null key.
                BasicInfoCache basicInfoCache2 = BasicInfoLoader.load(requireContext2);
                UserInfo userInfo;
                String authKey = (basicInfoCache2 == null || (userInfo = basicInfoCache2.basicData) == null) ? null : userInfo.authKey;
                bundle.putString("auth_key", authKey);
                // Loader id 8 runs with the fragment as its own callbacks. The holder becomes "0"
                // only if this call returns.
                barcodeFragment.initLoader(8, bundle, barcodeFragment);
                ((Ref.ObjectRef) owner).element = "0";
                return;
            }
            default: {
                boolean networkAvailable = NetworkUtils.networkAvailable;
                LoadingActivity loadingActivity = (LoadingActivity) target;
                // Online and in the foreground (token login), the token restore starts. Otherwise the
                // loginless login starts only when loginFlag is "1"; with any other value nothing happens.
                if (networkAvailable && NetworkUtils.appInForeground) {
                    loadingActivity.refreshToken();
                } else {
                    BaseActivity baseActivity = loadingActivity.activity;
                    BasicInfoCache basicInfoCache = BasicInfoLoader.load(baseActivity);
                    Intrinsics.checkNotNull(basicInfoCache);
                    UserInfo userInfo = basicInfoCache.basicData;
                    if (StringUtils.isEqual("1", userInfo != null ? userInfo.getLoginFlag() : null)) {
                        loadingActivity.startMemberLoader();
                    }
                }
                return;
            }
        }
    }
}
