/*
 * Handles the result of an activity started through the Activity Result API and acts on the owning
 * BaseActivity. kind picks one of two flows. Kind 0 reacts to success (RESULT_OK) with a token
 * refresh or a member reload; on any other result it resets stored login and biometric flags and
 * opens the login screen. Every other kind turns the returned result code into a requestCode and
 * an onRequestCode call, or finishes the activity with that code. Stored user settings go through
 * BasicInfoLoader and BasicInfoCache, and the static NetworkUtils flags decide which branch runs.
 */
package app.base;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import jp.co.evvario.jrepoint.controller.MainActivity;

import app.crypto.BasicInfoCache;
import app.data.UserInfo;
import app.network.NetworkUtils;
import util.StringUtils;

public final class ActivityResultHandler implements ActivityResultCallback<ActivityResult> {
    /**
     * Selects the flow in onActivityResult: 0 is the login-state flow, and every other value is
     * the result-code routing flow.
     */
    public final int kind;
    public final BaseActivity activity;

    public ActivityResultHandler(BaseActivity baseActivity, int kind) {
        this.kind = kind;
        this.activity = baseActivity;
    }

    @Override
    public final void onActivityResult(final ActivityResult obj) {
        final BaseActivity baseActivity = this.activity;
        final int kind = this.kind;
        final ActivityResult result = obj;
        switch (kind) {
            case 0:
                // On RESULT_OK, a token refresh runs only when both NetworkUtils flags are set.
                // Otherwise the member loader starts only if the stored biometrics flag is "1".
                // With no stored user info, nothing happens.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if (NetworkUtils.networkAvailable && NetworkUtils.appInForeground) {
                        baseActivity.startTokenRefresh();
                    return;
                    }
                    final BasicInfoCache infoCache = app.crypto.BasicInfoLoader.load(baseActivity.activity);
                    final UserInfo userInfo = infoCache.basicData;
                    final boolean b = StringUtils.isEqual("1", (userInfo != null) ? userInfo.flgBiometricsUse : null);
                if (!b) {
                    return;
                }
                    baseActivity.startMemberLoader();
                    return;
                }
                // Every non-OK result ends at startLoginActivity. First, with both NetworkUtils
                // flags set, jreIdLogin and jreIdLoginOmit are set to "0"; otherwise only a
                // biometrics flag of "1" is turned off.
                if (NetworkUtils.networkAvailable && NetworkUtils.appInForeground) {
                    final BasicInfoCache infoCache = app.crypto.BasicInfoLoader.load(baseActivity);
                    final UserInfo userInfo2 = infoCache.basicData;
                    userInfo2.jreIdLogin = "0";
                    NetworkUtils.networkAvailable = StringUtils.isEqual("1", "0");
                    infoCache.saveBasic(baseActivity, userInfo2);
                    // Each field is changed and written through its own load and saveBasic pair,
                    // so the record is saved twice.
                    final BasicInfoCache infoCache2 = app.crypto.BasicInfoLoader.load(baseActivity);
                    final UserInfo userInfo3 = infoCache2.basicData;
                    userInfo3.jreIdLoginOmit = "0";
                    infoCache2.saveBasic(baseActivity, userInfo3);
                    // Kotlin's equals on "0" and "1" with case kept is false, so appInForeground
                    // always ends false here.
                    if (kotlin.text.StringsKt.equals("0", "1", false)) {
                        NetworkUtils.appInForeground = true;
                    }
                    else {
                        NetworkUtils.appInForeground = false;
                    }
                }
                else {
                    final BasicInfoCache infoCache3 = app.crypto.BasicInfoLoader.load(baseActivity.activity);
                    final UserInfo userInfo4 = infoCache3.basicData;
                    final boolean b2 = StringUtils.isEqual("1", (userInfo4 != null) ? userInfo4.flgBiometricsUse : null);
                if (b2) {
                        final BasicInfoCache infoCache4 = app.crypto.BasicInfoLoader.load(baseActivity);
                        final UserInfo userInfo5 = infoCache4.basicData;
                        userInfo5.flgBiometricsUse = "0";
                        infoCache4.saveBasic(baseActivity, userInfo5);
                    StringUtils.isEqual("1", "0");
                }
                }
                baseActivity.startLoginActivity();
                return;
            default:
                baseActivity.getLocalClassName();
                // A result code of 99 is passed straight on: this activity finishes with 99 as
                // well.
                if (result != null && result.getResultCode() == 99) {
                    baseActivity.finishWithResult(99);
                    return;
                }
                if (result != null && result.getResultCode() == 1) {
                    // For MainActivity, result 1 raises requestCode to at least 2 (0 becomes 2,
                    // while 3 stays 3) and then handles code 1. Any other activity finishes and
                    // hands 1 to its caller.
                    if (baseActivity instanceof MainActivity) {
                        if (baseActivity.requestCode < 2) {
                            baseActivity.requestCode = 2;
                        }
                        ((MainActivity)baseActivity).getIntent();
                        baseActivity.onRequestCode(result.getResultCode());
                    }
                    else {
                        baseActivity.finishWithResult(1);
                    }
                    return;
                }
                // Codes 5, 6 and 7 set requestCode to 74, 5 and 3 and all pass 100 to
                // onRequestCode, so only the stored requestCode tells them apart.
                if (result != null && result.getResultCode() == 5) {
                    baseActivity.requestCode = 74;
                    baseActivity.getIntent();
                    baseActivity.onRequestCode(100);
                }
                else if (result != null && result.getResultCode() == 6) {
                    baseActivity.requestCode = 5;
                    baseActivity.getIntent();
                    baseActivity.onRequestCode(100);
                }
                else if (result != null && result.getResultCode() == 7) {
                    baseActivity.requestCode = 3;
                    baseActivity.getIntent();
                    baseActivity.onRequestCode(100);
                }
                else {
                    // Any other code, such as RESULT_OK or RESULT_CANCELED, reaches onRequestCode
                    // unchanged.
                    Integer resultCode = null;
                    if (result != null) {
                        resultCode = result.getResultCode();
                    }
                    final int code = resultCode;
                    baseActivity.getIntent();
                    baseActivity.onRequestCode(code);
                }
        }
    }
}
