package app.push;

import app.crypto.UserSettingsCache;

import org.apache.commons.lang3.StringUtils;

import kotlin.jvm.internal.Intrinsics;

import android.provider.Settings;

import java.nio.charset.Charset;

import jp.co.evvario.jrepoint.controller.boot.StartActivity;

/**
 * The device-bound key of the legacy settings (UserSettingsCache.decryptWithDeviceKey). The
 * library internals the decompiler merged into this class (profile installer, Firebase component
 * and version callbacks) are kept in ProfileInstallerLibrary.java, out of the build.
 */
public class ProfileInstallerCompat {
    public static final byte[] getAndroidIdKey(StartActivity startActivity) {
        UserSettingsCache userSettingsCache = UserSettingsCache.instance;
        String string = Settings.Secure.getString(startActivity.getContentResolver(), "android_id");
        String join = StringUtils.join(new String[]{"0000000000000000", string});
        // Keep only the last 16 characters of the zero-padded id
        String str = join;
        if (join != null && join.length() > 16) {
            str = join.substring(join.length() - 16);
        }
        Intrinsics.checkNotNullExpressionValue(str, "androidId");
        Charset forName = Charset.forName("UTF-8");
        Intrinsics.checkNotNullExpressionValue(forName, "forName(...)");
        byte[] bytes = str.getBytes(forName);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        return bytes;
    }
}
