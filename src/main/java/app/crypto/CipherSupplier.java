/*
 * Creates a fresh AES/CBC/PKCS7Padding Cipher on each call to get and serves as the initial value
 * of JsonFileCache's per-thread cipher holders. Every variant gives the same transformation. A
 * checked GeneralSecurityException is rethrown unchecked through sneakyThrow, so get keeps the
 * Supplier signature.
 */
package app.crypto;

import java.security.GeneralSecurityException;
import java.util.function.Supplier;

import javax.crypto.Cipher;

public final class CipherSupplier implements Supplier {
    public final int variant;

    public CipherSupplier(int i) {
        this.variant = i;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        try {
            switch (this.variant) {
                case 0:
                    return Cipher.getInstance("AES/CBC/PKCS7Padding");
                default:
                    return Cipher.getInstance("AES/CBC/PKCS7Padding");
            }
        } catch (GeneralSecurityException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
