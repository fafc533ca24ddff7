/*
 * Base class for the JSON file caches. Each subclass sets fileName and uses readFile and writeFile
 * to move a whole UTF-8 string into and out of the app's private file storage. encode and decrypt
 * turn single values into and from encrypted Base64 text through CryptoHelper. Subclasses build
 * the string from key and value arrays with JsonParser and pass each value through encode before
 * writing. Most failures end as a null return or a skipped write rather than an exception.
 */
package app.crypto;

import android.content.Context;
import android.util.Base64;

import app.security.CryptoHelper;

import app.response.JsonParser;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;

import org.apache.commons.lang3.StringUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import javax.crypto.SecretKey;

public abstract class JsonFileCache extends JsonParser {
    public static SecretKey secretKey;
    public String fileName;
    public String payload;
    public boolean dirty;
    /**
     * Each thread gets its own Cipher from CipherSupplier on first access, because a Cipher
     * instance holds state and is not meant to be shared between threads.
     */
    public static final ThreadLocal encryptCipher = ThreadLocal.withInitial(new CipherSupplier(0));
    public static final ThreadLocal decryptCipher = ThreadLocal.withInitial(new CipherSupplier(1));

    public static String decrypt(Context context, String textPayload) {
        String decrypted = null;
        try {
            // The key comes from CryptoHelper.deriveKey, and the fixed 16 bytes below are the
            // third argument to decryptBytes; UserSettingsCache uses the same bytes as its IV.
            byte[] key = CryptoHelper.deriveKey(context);
            Charset charset = Charset.forName("UTF-8");
            Intrinsics.checkNotNullExpressionValue(charset, "forName(...)");
            byte[] bytes = "wtv8zb4rjsvnmkmb".getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            byte[] decryptedBytes = CryptoHelper.decryptBytes(key, textPayload, bytes);
            Intrinsics.checkNotNull(decryptedBytes);
            Charset resultCharset = Charsets.UTF_8;
            decrypted = new String(decryptedBytes, resultCharset);
        } catch (Exception e) {
        }
        // Any failure, including checkNotNull on a null result, is caught, and the method returns
        // null.
        return decrypted;
    }

    public static String encode(Context context, String str) {
        String encrypted = null;
        try {
            CryptoHelper.deriveKey(context);
            // A null input is encrypted as the empty string, so absent fields still produce a
            // value.
            String plaintext = StringUtils.defaultString(str, "");
            Intrinsics.checkNotNullExpressionValue(plaintext, "defaultString(plane_text)");
            Charset resultCharset = Charsets.UTF_8;

            byte[] plaintextBytes = plaintext.getBytes(resultCharset);
            Intrinsics.checkNotNullExpressionValue(plaintextBytes, "getBytes(...)");
            byte[] encryptedBytes = (byte[]) CryptoHelper.encryptBytes(plaintextBytes).data;
            // Flag 10 is Base64.URL_SAFE | Base64.NO_WRAP: '-' and '_' replace '+' and '/', and no
            // line breaks are added.
            encrypted = Base64.encodeToString(encryptedBytes, 10);
        } catch (Exception e) {
        }
        // Returns null if deriving the key or encrypting throws, so value lists built from this
        // can contain nulls.
        return encrypted;
    }

    public final String readFile(Context context) {
        String result;
        result = null;

        FileInputStream fileInputStream = null;
        try {
            if (context != null) {
                fileInputStream = context.openFileInput(fileName);
            }

            // 读取文件
            Integer length = null;
            if (fileInputStream != null) {
                // The buffer is sized from available() and filled by a single read call.
                length = Integer.valueOf(fileInputStream.available());
            }
            // With a null context no stream is opened, so this throws a NullPointerException. It
            // is not caught here and reaches the caller after finally runs.
            Intrinsics.checkNotNull(length);
            byte[] bytes = new byte[length.intValue()];
            fileInputStream.read(bytes);
            result = new String(bytes, Charsets.UTF_8);
        } catch (FileNotFoundException e) {
            // A missing file returns null, which callers can treat as nothing stored.
            return result;
        } catch (IOException ioException) {
            return result;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ex) {
                }
            }
        }
        return result;
    }

    public final void writeFile(Context context, String content) {

        FileOutputStream fileOutputStream = null;
        try {
            if (context != null) {
                // Mode 0 is Context.MODE_PRIVATE: the file is created or truncated, then
                // overwritten, and only this app can read it.
                fileOutputStream = context.openFileOutput(fileName, 0);
            }

            // 写入文件
            if (fileOutputStream != null) {
                byte[] bytes = content.getBytes(Charsets.UTF_8);
                Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                fileOutputStream.write(bytes);
            }
        } catch (FileNotFoundException e) {
            // Write errors are swallowed, so callers get no signal that the file was not updated.
            return;
        } catch (IOException e) {
            return;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ex) {
                }
            }
        }
    }
}
