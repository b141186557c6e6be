/*
 * The owner of a biometric-protected key: its context, the cipher provider and key config its
 * caller hands in, and reportFailure, which logs a failure and runs the two closures with it.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import javax.crypto.Cipher;

public final class CryptoOwner {
    public final Context context;
    public final CipherProvider cipherProvider;
    public final KeyConfig config;

    public CryptoOwner(Context context, CipherProvider cipherProvider, KeyConfig config) {
        this.context = context;
        this.cipherProvider = cipherProvider;
        this.config = config;
    }

    public void reportFailure(Closure cleanUp, Closure onFailure, Exception exception, String message) {
        Log.e("CryptoOwner", message, exception);
        cleanUp.invoke(exception);
        onFailure.invoke(exception);
    }

    /** Turns the cipher of an authenticated result into what the callback receives. */
    public interface CipherProvider {
        Object unwrapCipher(Context context, Cipher cipher) throws Exception;
    }

    /** The key's settings; name() is the key's alias. */
    public interface KeyConfig {
        String name();
    }
}
