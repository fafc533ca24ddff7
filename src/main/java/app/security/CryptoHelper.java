package app.security;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.crypto.JsonFileCache;

/**
 * AES/CBC helper of the encrypted stores: the values of basic.json, barcode.json and the other
 * JsonFileCache files, and the encrypted entries of the app's SharedPreferences (AppUtils).
 * Both use the app key below (the same placeholder AppUtils.decryptString names) and the fixed IV
 * "wtv8zb4rjsvnmkmb"; cipher text travels as Base64 URL_SAFE|NO_WRAP (flag 10).
 */
public final class CryptoHelper {
    private static final String APP_KEY = "YOUR_32_BYTE_AES_KEY_PLACEHOLDER";
    private static final String IV = "wtv8zb4rjsvnmkmb";

    private CryptoHelper() {
    }

    /** The result of encryptBytes; data holds the cipher bytes (byte[]). */
    public static final class Encrypted {
        public final Object data;

        Encrypted(byte[] data) {
            this.data = data;
        }
    }

    /**
     * The key bytes of the stores. Also sets JsonFileCache.secretKey, which encryptBytes uses,
     * when it is not set yet.
     */
    public static byte[] deriveKey(Context context) {
        byte[] key = APP_KEY.getBytes(Charset.forName("UTF-8"));
        synchronized (CryptoHelper.class) {
            if (JsonFileCache.secretKey == null) {
                JsonFileCache.secretKey = new SecretKeySpec(key, "AES");
            }
        }
        return key;
    }

    /** Encrypts with JsonFileCache.secretKey (set from the app key when still unset). */
    public static Encrypted encryptBytes(byte[] plain) throws Exception {
        if (JsonFileCache.secretKey == null) {
            deriveKey(null);
        }
        Cipher cipher = cipher(JsonFileCache.encryptCipher);
        cipher.init(Cipher.ENCRYPT_MODE, JsonFileCache.secretKey, new IvParameterSpec(IV.getBytes(Charset.forName("UTF-8"))));
        return new Encrypted(cipher.doFinal(plain));
    }

    /** Decodes the Base64 (flag 10) text and decrypts it with key and iv. */
    public static byte[] decryptBytes(byte[] key, String base64, byte[] iv) throws Exception {
        byte[] data = Base64.decode(base64, 10);
        Cipher cipher = cipher(JsonFileCache.decryptCipher);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    // The per-thread AES/CBC/PKCS7Padding cipher of JsonFileCache. Providers that only know the
    // name PKCS5Padding (the same padding for AES's 16-byte blocks) get that one instead.
    private static Cipher cipher(ThreadLocal holder) throws Exception {
        try {
            return (Cipher) holder.get();
        } catch (Exception e) {
            return Cipher.getInstance("AES/CBC/PKCS5Padding");
        }
    }
}
