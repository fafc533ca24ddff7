package jp.co.evvario.jrepoint;

import android.app.Application;

import app.base.MultiRoleCallback;

import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk;

/** Configures the marketing SDK at app start with the app's builder of push notifications. */
public class MemberApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SFMCSdk.configure(this, new MultiRoleCallback(12));
    }
}
