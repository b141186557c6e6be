/*
 * Robolectric tests that drive the app's method channels through a DartSide harness: each test
 * sends calls by channel and method name and checks the decoded replies. Every test starts a fresh
 * harness, then sets device state through Robolectric shadows before calling: build fields, system
 * features, UI mode, installed apps and install permission. Handler errors arrive as
 * RemoteCallException values, and the last test decodes a raw error envelope with ValueCodec.
 */
package com.example.dgt_vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;

import host.DartSide;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import unnamed.ByteBufferStream;
import unnamed.RemoteCallException;
import unnamed.ValueCodec;

@RunWith(RobolectricTestRunner.class)
public class AppChannelsTest {
    private DartSide dart;

    @Before
    public void start() throws Exception {
        dart = DartSide.start();
    }

    @Test
    public void everyChannelAnswersAndUnknownMethodsAreNotImplemented() throws Exception {
        // Each of the six channels answers an unknown method with the NOT_IMPLEMENTED reply.
        for (String channel : new String[]{"vpn", "device", "apps", "ip", "update", "vpn_state"}) {
            assertEquals(channel, DartSide.NOT_IMPLEMENTED, dart.call(channel, "nope", null));
        }
        // cancel on vpn_state replies null and leaves no result callback on the activity.
        assertNull(dart.call("vpn_state", "cancel", null));
        assertNull(dart.activity.resultCallback);
    }

    @Test
    public void deviceNameJoinsTrimmedBuildFields() throws Exception {
        // The manufacturer is trimmed before it is joined to the model with a space, giving Acme
        // X1; when both fields are blank the reply is null rather than an empty name.
        ShadowBuild.setManufacturer(" Acme ");
        ShadowBuild.setModel("X1");
        assertEquals("Acme X1", dart.call("device", "getDeviceName", null));
        ShadowBuild.setManufacturer("  ");
        ShadowBuild.setModel("");
        assertNull(dart.call("device", "getDeviceName", null));
    }

    @Test
    public void televisionByUiModeOrLeanback() throws Exception {
        assertEquals(false, dart.call("device", "isTelevision", null));
        // Either signal is enough: leanback alone gives true, and with leanback off a UI mode type
        // of 4 still gives true.
        shadowOf(dart.activity.getPackageManager()).setSystemFeature("android.software.leanback", true);
        assertEquals(true, dart.call("device", "isTelevision", null));
        shadowOf(dart.activity.getPackageManager()).setSystemFeature("android.software.leanback", false);
        shadowOf((UiModeManager) dart.activity.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(4);
        assertEquals(true, dart.call("device", "isTelevision", null));
    }

    @Test
    public void launchableAppsSortedByLabelWithoutOwnPackage() throws Exception {
        dart.installApp("org.b", "beta");
        // The apps are installed out of label order; Alpha comes back first, and the count of two
        // shows that nothing beyond the two installed apps is listed.
        dart.installApp("org.a", "Alpha");
        List<Map<?, ?>> apps = (List<Map<?, ?>>) dart.call("apps", "listLaunchableApps", null);
        assertEquals(2, apps.size());
        assertEquals("Alpha", apps.get(0).get("label"));
        assertEquals("org.b", apps.get(1).get("packageName"));
        assertTrue(((String) apps.get(0).get("iconBase64")).startsWith("iVBORw0KGgo"));
    }

    @Test
    public void checkPackagesTrimsDeduplicatesAndMarksMissing() throws Exception {
        dart.installApp("org.a", "Alpha");
        // Of four entries, the duplicate org.a and the non-string 7 are dropped and the padded
        // name is trimmed, leaving two rows in input order.
        List<Map<?, ?>> rows = (List<Map<?, ?>>) dart.call("apps", "checkPackages",
                Map.of("packages", Arrays.asList("org.a", " org.missing ", 7, "org.a")));
        assertEquals(2, rows.size());
        assertEquals(true, rows.get(0).get("installed"));
        assertEquals("Alpha", rows.get(0).get("label"));
        // A missing package's row holds only its name and installed set to false, with no label.
        assertEquals(Map.of("packageName", "org.missing", "installed", false), rows.get(1));
    }

    @Test
    public void updateQueries() throws Exception {
        assertEquals(1, dart.call("update", "getVersionCode", null));
        for (boolean allowed : new boolean[]{false, true}) {
            // Both values are tried to show that the reply follows the package manager rather than
            // a constant.
            shadowOf(dart.activity.getPackageManager()).setCanRequestPackageInstalls(allowed);
            assertEquals(allowed, dart.call("update", "canRequestPackageInstalls", null));
        }
        assertNull(dart.call("update", "openUnknownSourcesSettings", null));
        Intent settings = shadowOf(dart.activity.getApplication()).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:com.example.dgt_vpn", settings.getDataString());
    }

    @Test
    public void handlerFailureAndCorruptCallComeBackAsErrorEnvelopes() throws Exception {
        // A string for directPackages fails the cast inside the handler, and the reply is an error
        // with code error and the cast message.
        RemoteCallException reply = (RemoteCallException) dart.call("vpn", "start", Map.of("configPath", "/c.json", "directPackages", "not a list"));
        assertEquals("error", reply.code);
        assertTrue(reply.getMessage().contains("cannot be cast to class java.util.List"));
        ByteBufferStream corrupt = new ByteBufferStream();
        // An Integer and a null written back to back, which the channel cannot read as a method
        // call.
        ValueCodec.writeValue(corrupt, 3);
        ValueCodec.writeValue(corrupt, null);
        ByteBuffer message = ByteBuffer.allocateDirect(corrupt.size()).put(corrupt.toByteArray());
        // Native order lets ValueCodec read sizes and ints as they were written. The first byte,
        // 1, is read by hand; then come the envelope's values: code, message, null details and a
        // string naming the exception.
        ByteBuffer envelope = dart.send("vpn", message).order(ByteOrder.nativeOrder());
        assertEquals(1, envelope.get());
        assertEquals("error", ValueCodec.readValue(envelope));
        assertEquals("Method call corrupted", ValueCodec.readValue(envelope));
        assertNull(ValueCodec.readValue(envelope));
        assertTrue(((String) ValueCodec.readValue(envelope)).contains("IllegalArgumentException"));
    }
}
