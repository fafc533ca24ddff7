/*
 * Handles biometric prompt outcomes for one of two owners, held in an untyped field and cast
 * according to kind: the BaseActivity constructor sets kind 0 and the WebPageFragment constructor
 * sets kind 1. For kind 0 the NetworkUtils static flags and the stored basic info decide between a
 * token refresh, the member loader and the login screen. For kind 1 a match loads the fragment's
 * web page, and errors and failed attempts show the system-error alert. The owner must match the
 * kind, or the casts throw ClassCastException.
 */
package app.base;

import app.crypto.BasicInfoCache;
import app.data.CallResult;
import app.data.UserInfo;
import app.network.NetworkUtils;
import androidx.biometric.BiometricPrompt;
import jp.co.evvario.jrepoint.R;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import util.StringUtils;

public final class AuthResultCallback extends BiometricPrompt.AuthenticationCallback {
    public final Object owner;
    /**
     * Is 0 for an activity owner and 1 for a fragment owner; any nonzero value takes the fragment
     * branches.
     */
    public final int kind;

    public AuthResultCallback(BaseActivity baseActivity) {
        this.kind = 0;
        this.owner = baseActivity;
    }

    @Override
    public final void onAuthenticationError(int errorCode, CharSequence errString) {
        Object object = this.owner;
        int i = this.kind;
        Intrinsics.checkNotNullParameter(errString, "errString");
        switch (i) {
            case 0:
                // When both static flags are set, both are cleared in the persisted basic info and
                // in NetworkUtils. Otherwise only a flgBiometricsUse of "1" is reset to "0". The
                // login screen starts in either case.
                if (NetworkUtils.networkAvailable && NetworkUtils.appInForeground) {
                    BaseActivity baseActivity = ((BaseActivity) object).activity;
                    // Each step loads the basic info through BasicInfoLoader, and checkNotNull
                    // throws NullPointerException when there is no cache or no basic data, so this
                    // branch needs stored basic info.
                    BasicInfoCache basicInfoCache = app.crypto.BasicInfoLoader.load(baseActivity);
                    Intrinsics.checkNotNull(basicInfoCache);
                    UserInfo userInfo = basicInfoCache.basicData;
                    Intrinsics.checkNotNull(userInfo);
                    userInfo.jreIdLogin = "0";
                    NetworkUtils.networkAvailable = StringUtils.isEqual("1", "0");
                    basicInfoCache.saveBasic(baseActivity, userInfo);
                    BaseActivity baseActivity2 = ((BaseActivity) object).activity;
                    // jreIdLoginOmit is cleared in a second, separate load and save, after
                    // jreIdLogin has already been saved.
                    BasicInfoCache basicInfoCache2 = app.crypto.BasicInfoLoader.load(baseActivity2);
                    Intrinsics.checkNotNull(basicInfoCache2);
                    UserInfo userInfo2 = basicInfoCache2.basicData;
                    Intrinsics.checkNotNull(userInfo2);
                    userInfo2.jreIdLoginOmit = "0";
                    basicInfoCache2.saveBasic(baseActivity2, userInfo2);
                    if (StringsKt.equals("0", "1", false)) {
                        NetworkUtils.appInForeground = true;
                    } else {
                        NetworkUtils.appInForeground = false;
                    }
                } else {
                    BaseActivity baseActivity3 = ((BaseActivity) object).activity;
                    BasicInfoCache basicInfoCache3 = app.crypto.BasicInfoLoader.load(baseActivity3);
                    Intrinsics.checkNotNull(basicInfoCache3);
                    UserInfo userInfo3 = basicInfoCache3.basicData;
                    // Here a missing basicData only makes the test fail instead of throwing, so
                    // only the cache itself must exist.
                    if (StringUtils.isEqual("1", userInfo3 != null ? userInfo3.flgBiometricsUse : null)) {
                        BaseActivity baseActivity4 = ((BaseActivity) object).activity;
                        BasicInfoCache basicInfoCache4 = app.crypto.BasicInfoLoader.load(baseActivity4);
                        Intrinsics.checkNotNull(basicInfoCache4);
                        UserInfo userInfo4 = basicInfoCache4.basicData;
                        Intrinsics.checkNotNull(userInfo4);
                        userInfo4.flgBiometricsUse = "0";
                        basicInfoCache4.saveBasic(baseActivity4, userInfo4);
                        StringUtils.isEqual("1", "0");
                    }
                }
                ((BaseActivity) object).startLoginActivity();
                return;
            default:
                WebPageFragment webPageFragment = (WebPageFragment) object;
                // The alert's button uses DialogButtonListener kind 1, which restarts the
                // application through the fragment's activity.
                webPageFragment.showAlert(webPageFragment.getString(R.string.common_error), webPageFragment.getString(R.string.system_error_dialog_message), new DialogButtonListener(webPageFragment, 1));
                return;
        }
    }

    @Override
    public final void onAuthenticationFailed() {
        switch (this.kind) {
            case 0:
                // Kind 0 ignores a non-matching attempt and leaves the prompt open, so the user
                // can retry until an error or a match arrives.
                break;
            default:
                WebPageFragment webPageFragment = (WebPageFragment) this.owner;
                // Kind 2 reaches the default branch of DialogButtonListener, which also restarts
                // the application.
                webPageFragment.showAlert(webPageFragment.getString(R.string.common_error), webPageFragment.getString(R.string.system_error_dialog_message), new DialogButtonListener(webPageFragment, 2));
                break;
        }
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        Object object = this.owner;
        int i = this.kind;
        Intrinsics.checkNotNullParameter(result, "result");
        switch (i) {
            case 0:
                // When online and in the foreground, the token is refreshed. Otherwise the member
                // loader runs only when flgBiometricsUse is "1". Any other value, or missing basic
                // data, does nothing.
                if (NetworkUtils.networkAvailable && NetworkUtils.appInForeground) {
                    ((BaseActivity) object).startTokenRefresh();
                    return;
                }
                BaseActivity baseActivity = ((BaseActivity) object).activity;
                BasicInfoCache basicInfoCache = app.crypto.BasicInfoLoader.load(baseActivity);
                // Throws if no cache could be loaded, while a null basicData only makes the flag
                // test below fail.
                Intrinsics.checkNotNull(basicInfoCache);
                UserInfo userInfo = basicInfoCache.basicData;
                if (StringUtils.isEqual("1", userInfo != null ? userInfo.flgBiometricsUse : null)) {
                    ((BaseActivity) object).startMemberLoader();
                    return;
                }
                return;
            default:
                WebPageFragment webPageFragment = (WebPageFragment) object;
                // A fragment owner just continues by loading its page, and no stored state is
                // consulted.
                webPageFragment.loadWebPage();
                return;
        }
    }

    /**
     * Selects the fragment branches of every callback.
     */
    public AuthResultCallback(WebPageFragment webPageFragment, CallResult callResult) {
        this.kind = 1;
        this.owner = webPageFragment;
    }
}
