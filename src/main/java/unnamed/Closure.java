/*
 * A failure handler in one of two forms. Built with a context and a key name, it deletes that key
 * from the Android key store so a new one can be made. Built with mode 6, an owner and a
 * ResultCallback, it passes the failure to the callback's onError.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.security.KeyStore;

public final class Closure implements SingleArgFunction {
    public final int mode;
    public final Object owner;
    public final Object value;

    public Closure(Context context, String keyName) {
        this(0, context, keyName);
    }

    public Closure(int mode, Object owner, Object value) {
        this.mode = mode;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public Object invoke(Object failure) {
        if (mode == 6) {
            ((ResultCallback) value).onError((Exception) failure);
            return kotlin.Unit.INSTANCE;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry((String) value);
        } catch (Exception e) {
            Log.w("CryptoOwner", "Could not delete key " + value, e);
        }
        return kotlin.Unit.INSTANCE;
    }
}
