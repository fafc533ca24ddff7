/*
 * Describes master.json by its file name and 13 positional key names, and decrypts single values
 * with a key from DeviceKey.getAndroidIdKey. decryptWithDeviceKey reverses URL-safe, unwrapped
 * Base64 and then AES/CBC/PKCS5Padding, returning the UTF-8 text. It uses the same fixed 16 bytes
 * that JsonFileCache.decrypt passes to CryptoHelper.
 */
package app.crypto;

import android.util.Base64;

import app.push.DeviceKey;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.evvario.jrepoint.controller.boot.StartActivity;

public final class UserSettingsCache extends JsonFileCache {
    public static final UserSettingsCache instance = new UserSettingsCache();
    public final String[] masterFiles;
    public final String[] masterKeys;

    {
        this.masterKeys = new String[]{"masterVersion", "uuid", "webid", "latestAgreeDate", "latestNotifyDate", "flgSaveLoginInput", "flgAutoLogin", "loginId", "password", "areaStayTime", "riskbaseKey", "menuLoginId", "webIdMailAuth"};
        this.masterFiles = new String[]{"master.json"};
        this.fileName = "master.json";
    }

    public static String decryptWithDeviceKey(StartActivity startActivity, String str) {
        String str2 = null;
        try {
            byte[] androidIdKey = DeviceKey.getAndroidIdKey(startActivity);
            Charset forName = Charset.forName("UTF-8");
            Intrinsics.checkNotNullExpressionValue(forName, "forName(...)");
            byte[] bytes = "wtv8zb4rjsvnmkmb".getBytes(forName);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            byte[] decode = Base64.decode(str, 10);
            // The device-derived bytes are used directly as the AES key, so their length must be
            // 16, 24 or 32 bytes or init fails.
            SecretKeySpec secretKeySpec = new SecretKeySpec(androidIdKey, "AES");
            Cipher instance = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Mode 2 is Cipher.DECRYPT_MODE, with the fixed bytes as the IV.
            instance.init(2, secretKeySpec, new IvParameterSpec(bytes));
            byte[] doFinal = instance.doFinal(decode);
            Intrinsics.checkNotNullExpressionValue(doFinal, "cipher.doFinal(input)");
            Charset charset = Charsets.UTF_8;
            str2 = new String(doFinal, charset);
        } catch (Exception unused) {
        }
        // Any failure, such as bad Base64, a wrong key or a padding mismatch, is caught and gives
        // null.
        return str2;
    }
}
