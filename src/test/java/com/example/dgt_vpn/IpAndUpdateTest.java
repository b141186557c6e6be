/*
 * Robolectric tests of two channels. One is ip's lookupViaSocks, which needs a running VPN engine;
 * the other is update's installApk, which runs a chain of checks before it opens the system
 * installer. Each test starts a fresh DartSide harness, and errors come back as
 * RemoteCallException and are compared by code.
 */
package com.example.dgt_vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import host.DartSide;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PublicAddressServer;
import unnamed.RemoteCallException;

@RunWith(RobolectricTestRunner.class)
public class IpAndUpdateTest {
    private DartSide dart;

    @Before
    public void start() throws Exception {
        dart = DartSide.start();
    }

    private String errorCode(Object reply) {
        return ((RemoteCallException) reply).code;
    }

    @Test
    public void lookupGoesThroughTheEngineAndAnswersOnMainThread() throws Exception {
        File config = File.createTempFile("engine", ".json");
        // The engine config points its server at a local PublicAddressServer, on the port that
        // start(0) returns.
        Files.writeString(config.toPath(), "{\"listen\": \"127.0.0.1:1080\", \"server\": \"127.0.0.1:"
                + PublicAddressServer.start(0) + "\"}");
        // Granting notifications lets start go straight to VPN consent.
        shadowOf(dart.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        dart.call("vpn", "start", Map.of("configPath", config.getPath(), "engine", "xray"));
        dart.consent(true);
        dart.awaitState("connected");
        try {
            assertEquals("127.0.0.1", dart.call("ip", "lookupViaSocks", null));
            // The reply is delivered on the main looper's thread.
            assertSame(Looper.getMainLooper().getThread(), dart.replyThread);
        } finally {
            // Teardown runs in finally so the engine process does not outlive a failed assertion.
            dart.service.get().teardown(false);
        }
    }

    @Test
    public void lookupWithoutProxyIsAnError() throws Exception {
        // With no VPN started there is no proxy, and the reply is an error with code ip.
        assertEquals("ip", errorCode(dart.call("ip", "lookupViaSocks", null)));
    }

    @Test
    public void installApkChecksThenOpensTheInstaller() throws Exception {
        // The space in the file name becomes %20 in the content URI checked at the end.
        File apk = new File(dart.activity.getCacheDir(), "updates/app v2.apk");
        String path = apk.getPath();
        // The checks run in a fixed order, and each failing case stops at its own code: first a
        // blank path, then a file that does not exist yet.
        assertEquals("path", errorCode(dart.call("update", "installApk", Map.of("path", " "))));
        assertEquals("apk", errorCode(dart.call("update", "installApk", Map.of("path", path))));
        apk.getParentFile().mkdirs();
        Files.writeString(apk.toPath(), "PK");
        // The expected signer is release. Each dart.apk call varies one field, so each check is
        // reached in turn: the signer, the package, then a version code of 1, which equals the
        // version the update channel reports.
        dart.signature("release");
        dart.apk(path, "com.example.dgt_vpn", 2, "other");
        assertEquals("signature", errorCode(dart.call("update", "installApk", Map.of("path", path))));
        dart.apk(path, "org.other", 2, "release");
        assertEquals("package", errorCode(dart.call("update", "installApk", Map.of("path", path))));
        dart.apk(path, "com.example.dgt_vpn", 1, "release");
        assertEquals("version", errorCode(dart.call("update", "installApk", Map.of("path", path))));
        dart.apk(path, "com.example.dgt_vpn", 2, "release");
        // A valid APK without install permission is refused with permission and also opens the
        // unknown sources settings.
        assertEquals("permission", errorCode(dart.call("update", "installApk", Map.of("path", path))));
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                shadowOf(dart.activity.getApplication()).getNextStartedActivity().getAction());

        shadowOf(dart.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // With permission granted the reply is null, and a view intent for the package archive
        // type starts with read access granted on the URI.
        assertNull(dart.call("update", "installApk", Map.of("path", path)));
        Intent install = shadowOf(dart.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.example.dgt_vpn.fileprovider/cache/updates/app%20v2.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
