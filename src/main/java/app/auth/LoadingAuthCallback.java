package app.auth;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.session.b_2;

import app.base.BaseActivity;
import app.crypto.BasicInfoCache;
import app.data.UserInfo;
import app.network.NetworkUtils;

import c4.Intrinsics;
import c4.m_2;

import jp.co.evvario.jrepoint.controller.boot.LoadingActivity;

import r.p_2;

import s4.d_2;

import v1.g_2;

/**
 * Authentication callback shared by two screens: kind 0 serves a BarcodeFragment (target)
 * and reports "0"/"1" into a holder (owner); any other kind serves the LoadingActivity.
 */
public final class LoadingAuthCallback extends g_2 {
    public final Object owner;
    public final Object target;
    public final int kind;

    /**
     * Kind 0 needs a BarcodeFragment target and an m_2 owner; any other kind casts both to
     * LoadingActivity. A wrong type fails only when a callback fires.
     */
    public LoadingAuthCallback(int kind, Object target, Object owner) {

        this.kind = kind;
        this.target = target;
        this.owner = owner;
    }

    private void reset() {}


    /**
     * Error path. Kind 0 saves authRequired "1" before routing, then reports "1" to the holder.
     */
    @Override
    public final void o(CharSequence errString) {
        Intrinsics.e(errString, "errString");
        switch (kind) {
            case 0: {
                BarcodeFragment barcodeFragment = (BarcodeFragment) target;
                Context requireContext = barcodeFragment.context;
                Intrinsics.checkNotNull(requireContext);
                BasicInfoCache companion = BasicInfoCache.instance;
                BasicInfoCache basicInfoCache = b_2.l(requireContext);
                UserInfo userInfo = basicInfoCache != null ? basicInfoCache.basicData : null;
                // A non-null userInfo implies a non-null cache, so the saveBasic call below cannot
                // dereference null. A missing cache or missing basic data throws here.
                Intrinsics.checkNotNull(userInfo);
                userInfo.authRequired = "1";
                basicInfoCache.saveBasic(requireContext, userInfo);
                barcodeFragment.routeByStatus();
                ((m_2) owner).d = "1";
                return;
            }
            default: {
                boolean networkAvailable = NetworkUtils.networkAvailable;
                LoadingActivity loadingActivity = (LoadingActivity) target;
                // Online and in the foreground, the launch flag is reset to "0" and saved before
                // the main screen opens. Otherwise login state is cleared only when agreedFlag is
                // "1".
                if (networkAvailable && NetworkUtils.appInForeground) {
                    BasicInfoCache companion = BasicInfoCache.instance;
                    LoadingActivity ownerActivity = (LoadingActivity) owner;
                    BasicInfoCache basicInfoCache = b_2.l(ownerActivity);
                    Intrinsics.checkNotNull(basicInfoCache);
                    UserInfo it = basicInfoCache.basicData;
                    Intrinsics.checkNotNull(it);
                    it.launchFlag = "0";
                    basicInfoCache.saveBasic(ownerActivity, it);
                    NetworkUtils.appInForeground = j4.m_2.G("0", "1", false);
                    int resultCode = LoadingActivity.DEFAULT_RESULT_CODE;
                    loadingActivity.startMainActivity();
                } else {
                    int resultCode = LoadingActivity.DEFAULT_RESULT_CODE;
                    BaseActivity baseActivity = loadingActivity.activity;
                    BasicInfoCache companion = BasicInfoCache.instance;
                    BasicInfoCache basicInfoCache = b_2.l(baseActivity);
                    Intrinsics.checkNotNull(basicInfoCache);
                    UserInfo userInfo = basicInfoCache.basicData;
                    if (d_2.b("1", userInfo != null ? userInfo.agreedFlag : null)) {
                        loadingActivity.clearLoginState();
                    }
                }
                return;
            }
        }
    }

    /**
     * Only kind 0 reports a cancellation; the LoadingActivity variant ignores it.
     */
    @Override
    public final void p() {
        if (kind == 0) {
            ((m_2) owner).d = "1";
        }
    }

    /**
     * Success path. Kind 0 saves authRequired "0", starts loader 8 with the stored auth key, then
     * reports "0".
     */
    @Override
    public final void q(p_2 result) {
        Intrinsics.e(result, "result");
        switch (kind) {
            case 0: {
                BarcodeFragment barcodeFragment = (BarcodeFragment) target;
                Context requireContext = barcodeFragment.context;
                Intrinsics.checkNotNull(requireContext);
                BasicInfoCache companion = BasicInfoCache.instance;
                BasicInfoCache basicInfoCache = b_2.l(requireContext);
                UserInfo userInfo2 = basicInfoCache != null ? basicInfoCache.basicData : null;
                Intrinsics.checkNotNull(userInfo2);
                userInfo2.authRequired = "0";
                basicInfoCache.saveBasic(requireContext, userInfo2);
                Bundle bundle = new Bundle();
                Context requireContext2 = barcodeFragment.context;
                Intrinsics.checkNotNull(requireContext2);
                BasicInfoCache basicInfoCache2 = b_2.l(requireContext2);
                UserInfo userInfo;
                // The cache is read again here, so auth_key may be null if the cache or its data
                // is gone.
                String authKey = (basicInfoCache2 == null || (userInfo = basicInfoCache2.basicData) == null) ? null : userInfo.authKey;
                bundle.putString("auth_key", authKey);
                barcodeFragment.initLoader(8, bundle, barcodeFragment);
                ((m_2) owner).d = "0";
                return;
            }
            default: {
                boolean networkAvailable = NetworkUtils.networkAvailable;
                LoadingActivity loadingActivity = (LoadingActivity) target;
                // Online and in the foreground, member loading starts. Otherwise the flow
                // continues only when agreedFlag is "1"; with any other value nothing happens.
                if (networkAvailable && NetworkUtils.appInForeground) {
                    int resultCode = LoadingActivity.DEFAULT_RESULT_CODE;
                    loadingActivity.startMemberLoader();
                } else {
                    int resultCode = LoadingActivity.DEFAULT_RESULT_CODE;
                    BaseActivity baseActivity = loadingActivity.activity;
                    BasicInfoCache companion = BasicInfoCache.instance;
                    BasicInfoCache basicInfoCache = b_2.l(baseActivity);
                    Intrinsics.checkNotNull(basicInfoCache);
                    UserInfo userInfo = basicInfoCache.basicData;
                    if (d_2.b("1", userInfo != null ? userInfo.agreedFlag : null)) {
                        loadingActivity.continueAfterAuth();
                    }
                }
                return;
            }
        }
    }
}
