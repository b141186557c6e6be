/*
 * Serves two unrelated roles, chosen by constructor. With two double arrays, accumulateBounds maps
 * a point through a 4x4 matrix and widens a bounds box. With a CryptoOwner and a ResultCallback,
 * onSuccess unwraps the cipher from a biometric result and hands it on, and onError forwards
 * failures. Calling a method of the other role fails with ClassCastException.
 */
package unnamed;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;

/**
 * Shared by two uses: a biometric decrypt callback and a point-transform
 * bounds accumulator.
 */
public final class CryptoCallback implements ResultCallback {
    public final Object delegate;
    public final boolean perspective;
    public final Object outer;

    public CryptoCallback(boolean perspective, double[] delegate, double[] outer) {
        this.perspective = perspective;
        this.delegate = delegate;
        this.outer = outer;
    }
    public CryptoCallback(CryptoOwner outer, ResultCallback delegate, boolean perspective) {
        this.delegate = delegate;
        this.perspective = perspective;
        this.outer = outer;
    }

    @Override
    public void onError(Exception exception) {
        ((ResultCallback) delegate).onError(exception);
    }

    /**
     * Reads the matrix in column-major order with z = 0. When perspective is false it divides by
     * the w row. With the identity matrix (matrix[15] = 1), point (2,3) maps to (2,3).
     */
    public void accumulateBounds(double x, double y) {
        double[] matrix = (double[]) delegate;
        double scale = 1.0;
        if (!perspective) {
            double denom = matrix[3] * x + matrix[7] * y + matrix[15];
            scale = 1.0 / denom;
        }

        double transformedX = scale * (matrix[0] * x + matrix[4] * y + matrix[12]);
        double transformedY = scale * (matrix[1] * x + matrix[5] * y + matrix[13]);
        // The layout is minX, maxX, minY, maxY. Because of else-if, a value below the minimum is
        // never also checked against the maximum.
        double[] bounds = (double[]) outer;

        if (transformedX < bounds[0]) {
            bounds[0] = transformedX;
        } else if (transformedX > bounds[1]) {
            bounds[1] = transformedX;
        }

        if (transformedY < bounds[2]) {
            bounds[2] = transformedY;
        } else if (transformedY > bounds[3]) {
            bounds[3] = transformedY;
        }
    }

    @Override
    public void onSuccess(Object result) {
        BiometricPrompt.AuthenticationResult authenticationResult = (BiometricPrompt.AuthenticationResult) result;
        ResultCallback callback = (ResultCallback) delegate;
        CryptoOwner owner = (CryptoOwner) outer;
        Context context = owner.context;

        try {
            // The cipher comes from the CryptoObject of the authenticated result and is unwrapped
            // by the owner's provider before reaching the callback.
            Object unwrappedCipher = owner.cipherProvider.unwrapCipher(context, authenticationResult.getCryptoObject().getCipher());
            callback.onSuccess(unwrappedCipher);
        } catch (Exception exception) {
            // When perspective is true, failures go straight to the callback. Otherwise they go
            // through owner.reportFailure with two closures and a fixed message.
            if (perspective) {
                callback.onError(exception);
                return;
            }

            owner.reportFailure(new Closure(context, owner.config.name()), new Closure(6, this, callback), exception,
                    "Biometric key decrypt failed after successful authentication");
        }
    }
}
