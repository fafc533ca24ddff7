package app.push;

import org.apache.commons.lang3.StringUtils;

import kotlin.jvm.internal.Intrinsics;

import android.provider.Settings;

import java.nio.charset.Charset;

import jp.co.evvario.jrepoint.controller.boot.StartActivity;

/**
 * The device-bound key of the legacy settings (UserSettingsCache.decryptWithDeviceKey). The
 * library callbacks that nothing in the app calls (profile installer, Firebase component and
 * version callbacks) are kept in ProfileInstallerLibrary.java, out of the build.
 */
public class DeviceKey {
    public static final byte[] getAndroidIdKey(StartActivity startActivity) {
        String androidId = Settings.Secure.getString(startActivity.getContentResolver(), "android_id");
        String padded = StringUtils.join(new String[]{"0000000000000000", androidId});
        // Keep only the last 16 characters of the zero-padded id
        String key = padded;
        if (padded != null && padded.length() > 16) {
            key = padded.substring(padded.length() - 16);
        }
        Intrinsics.checkNotNullExpressionValue(key, "androidId");
        Charset forName = Charset.forName("UTF-8");
        Intrinsics.checkNotNullExpressionValue(forName, "forName(...)");
        byte[] bytes = key.getBytes(forName);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        return bytes;
    }
}
