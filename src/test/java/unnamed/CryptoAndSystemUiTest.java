/*
 * Covers the path from a successful biometric authentication to a decrypted value or an error, a
 * matrix-mapped bounds accumulator on the same callback class, and forwarding system UI visibility
 * changes to the Dart side as SystemChrome.systemUIChange calls. Outcomes from the result callback
 * are collected in one list, so the order of calls within a test matters.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.view.View;

import io.flutter.embedding.engine.FlutterEngine;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CryptoAndSystemUiTest {
    /**
     * Successes and errors land in one list in the order the callback reports them.
     */
    private final List<Object> outcomes = new ArrayList<>();
    private final ResultCallback callback = new ResultCallback() {
        public void onSuccess(Object result) {
            outcomes.add(result);
        }

        public void onError(Exception exception) {
            outcomes.add(exception);
        }
    };

    /**
     * Wraps a fresh AES/GCM cipher in an authentication result and feeds it to onSuccess, so the
     * provider decides whether decryption succeeds; "vault" is the key name the owner is given.
     */
    private void decrypt(CryptoOwner.CipherProvider provider, boolean perspective) throws Exception {
        CryptoOwner owner = new CryptoOwner(RuntimeEnvironment.getApplication(), provider, () -> "vault");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        new CryptoCallback(owner, callback, perspective).onSuccess(
                new BiometricPrompt.AuthenticationResult(new BiometricPrompt.CryptoObject(cipher), 2));
    }

    @Test
    public void decryptHandsOnTheUnwrappedCipher() throws Exception {
        // The provider's return value is what reaches onSuccess.
        decrypt((context, cipher) -> "unwrapped " + cipher.getAlgorithm(), false);
        assertEquals(List.of("unwrapped AES/GCM/NoPadding"), outcomes);
    }

    @Test
    public void unwrapFailureGoesToOnErrorOrThroughReportFailure() throws Exception {
        Exception failure = new IllegalStateException("key invalidated");
        // With the flag true the failure only reaches onError.
        decrypt((context, cipher) -> {
            throw failure;
        }, true);
        assertEquals(List.of(failure), outcomes);
        // Cleared so the log checks below see only the second run.
        ShadowLog.clear();
        // With the flag false the same failure still reaches onError, and the owner also logs the
        // failed decrypt and a failed deletion of the key named "vault".
        decrypt((context, cipher) -> {
            throw failure;
        }, false);
        assertEquals(List.of(failure, failure), outcomes);
        assertTrue(ShadowLog.getLogsForTag("CryptoOwner").stream().anyMatch(
                log -> log.msg.equals("Biometric key decrypt failed after successful authentication")));
        assertTrue(ShadowLog.getLogsForTag("CryptoOwner").stream().anyMatch(log -> log.msg.equals("Could not delete key vault")));
    }

    @Test
    public void boundsGrowWithMappedPoints() {
        // Bounds read as {minX, maxX, minY, maxY}; the identity matrix maps (2, 3) to itself,
        // widening maxX to 2 and maxY to 3.
        double[] bounds = {0, 0, 0, 0};
        double[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        new CryptoCallback(false, identity, bounds).accumulateBounds(2, 3);
        assertArrayEquals(new double[]{0, 2, 0, 3}, bounds, 0);
        double[] translation = identity.clone();
        // Index 12 of this column-major matrix is the x translation, so (2, 3) maps to (-3, 3) and
        // minX drops to -3.
        translation[12] = -5;
        new CryptoCallback(false, translation, bounds).accumulateBounds(2, 3);
        assertArrayEquals(new double[]{-3, 2, 0, 3}, bounds, 0);
        double[] perspective = identity.clone();
        // With index 3 set and the flag false, the point (3, 7) leaves the bounds unchanged; with
        // the flag true the bounds grow to the raw 3 and 7.
        perspective[3] = 1;
        new CryptoCallback(false, perspective, bounds).accumulateBounds(3, 7);
        assertArrayEquals(new double[]{-3, 2, 0, 3}, bounds, 0);
        new CryptoCallback(true, perspective, bounds).accumulateBounds(3, 7);
        assertArrayEquals(new double[]{-3, 3, 0, 7}, bounds, 0);
    }

    @Test
    public void visibilityChangesReachDartOnTheNextFrame() {
        FlutterEngine engine = new FlutterEngine();
        List<Object> calls = new ArrayList<>();
        // Captures what reaches the Dart platform channel as "method arguments" text.
        engine.setDartHandler("flutter/platform", (message, reply) -> {
            CallRequest call = BinaryCallCodec.INSTANCE.decodeMethodCall(message);
            calls.add(call.method + " " + call.arguments);
        });
        View view = Robolectric.buildActivity(Activity.class).setup().get().getWindow().getDecorView();
        new SystemChromeHolder.Owner(view, engine);
        // Dispatch alone sends nothing; the call goes out only after the main looper runs a frame,
        // visibility 0 giving [true] and FULLSCREEN giving [false].
        view.dispatchSystemUiVisibilityChanged(0);
        assertTrue(calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        view.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(List.of("SystemChrome.systemUIChange [true]", "SystemChrome.systemUIChange [false]"), calls);
    }
}
