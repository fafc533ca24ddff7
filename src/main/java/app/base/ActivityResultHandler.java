package app.base;

import jp.co.evvario.jrepoint.controller.MainActivity;

import app.crypto.BasicInfoCache;
import app.data.UserInfo;
import app.network.NetworkUtils;
import app.text.StringUtils;

public final class ActivityResultHandler implements f.b_2 {
    public final int kind;
    public final BaseActivity activity;

    public ActivityResultHandler(BaseActivity baseActivity, int kind) {
        this.kind = kind;
        this.activity = baseActivity;
    }

    @Override
    public final void a(final Object obj) {
        final BaseActivity baseActivity = this.activity;
        final int kind = this.kind;
        final f.a_2 result = (f.a_2)obj;
        switch (kind) {
            case 0:
                if (result.d == -1) {
                    if (NetworkUtils.networkAvailable && NetworkUtils.appInForeground) {
                        baseActivity.startTokenRefresh();
                    return;
                    }
                    final BasicInfoCache basicInfoCache = BasicInfoCache.instance;
                    final BasicInfoCache infoCache = android.support.v4.media.session.b_2.l(baseActivity.currentActivity);
                    final UserInfo userInfo = infoCache.userInfo;
                    final boolean b = StringUtils.isEqual("1", (userInfo != null) ? userInfo.memberLoadFlag : null);
                if (!b) {
                    return;
                }
                    baseActivity.startMemberLoader();
                    return;
                }
                if (NetworkUtils.networkAvailable && NetworkUtils.appInForeground) {
                    final BasicInfoCache basicInfoCache = BasicInfoCache.instance;
                    final BasicInfoCache infoCache = android.support.v4.media.session.b_2.l(baseActivity);
                    final UserInfo userInfo2 = infoCache.userInfo;
                    userInfo2.tokenRefreshFlag = "0";
                    NetworkUtils.networkAvailable = StringUtils.isEqual("1", "0");
                    infoCache.save(baseActivity, userInfo2);
                    final BasicInfoCache infoCache2 = android.support.v4.media.session.b_2.l(baseActivity);
                    final UserInfo userInfo3 = infoCache2.userInfo;
                    userInfo3.foregroundFlag = "0";
                    infoCache2.save(baseActivity, userInfo3);
                    if (j4.m_2.G("0", "1", false)) {
                        NetworkUtils.appInForeground = true;
                    }
                    else {
                        NetworkUtils.appInForeground = false;
                    }
                }
                else {
                    final BasicInfoCache basicInfoCache = BasicInfoCache.instance;
                    final BasicInfoCache infoCache3 = android.support.v4.media.session.b_2.l(baseActivity.currentActivity);
                    final UserInfo userInfo4 = infoCache3.userInfo;
                    final boolean b2 = StringUtils.isEqual("1", (userInfo4 != null) ? userInfo4.memberLoadFlag : null);
                if (b2) {
                        final BasicInfoCache infoCache4 = android.support.v4.media.session.b_2.l(baseActivity);
                        final UserInfo userInfo5 = infoCache4.userInfo;
                        userInfo5.memberLoadFlag = "0";
                        infoCache4.save(baseActivity, userInfo5);
                    StringUtils.isEqual("1", "0");
                }
                }
                baseActivity.startLoginActivity();
                return;
            default:
                baseActivity.getLocalClassName();
                if (result != null && result.d == 99) {
                    baseActivity.finishWithResult(99);
                    return;
                }
                if (result != null && result.d == 1) {
                    if (baseActivity instanceof MainActivity) {
                        if (baseActivity.requestCode < 2) {
                            baseActivity.requestCode = 2;
                        }
                        ((MainActivity)baseActivity).getIntent();
                        baseActivity.onRequestCode(result.d);
                    }
                    else {
                        baseActivity.finishWithResult(1);
                    }
                    return;
                }
                if (result != null && result.d == 5) {
                    baseActivity.requestCode = 74;
                    baseActivity.getIntent();
                    baseActivity.onRequestCode(100);
                }
                else if (result != null && result.d == 6) {
                    baseActivity.requestCode = 5;
                    baseActivity.getIntent();
                    baseActivity.onRequestCode(100);
                }
                else if (result != null && result.d == 7) {
                    baseActivity.requestCode = 3;
                    baseActivity.getIntent();
                    baseActivity.onRequestCode(100);
                }
                else {
                    Integer resultCode = null;
                    if (result != null) {
                        resultCode = result.d;
                    }
                    final int code = resultCode;
                    baseActivity.getIntent();
                    baseActivity.onRequestCode(code);
                }
        }
    }
}
