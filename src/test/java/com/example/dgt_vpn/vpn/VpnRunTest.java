/*
 * Robolectric tests of the VPN service's life cycle as driven from the vpn channel: refusal, the
 * permission and consent steps, connecting with each engine, stopping, revoking, engine exit,
 * sticky restart and the fd control socket. Each test writes a temporary engine config, and @After
 * tears down whatever service the harness holds. The connect helper grants notifications, starts,
 * consents and returns the running service; engineArguments reads the engine process command line
 * after the standin.Engine entry to check what each engine is given.
 */
package com.example.dgt_vpn.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;

import host.DartSide;
import host.ShadowVpnBuilder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.RemoteCallException;

@RunWith(RobolectricTestRunner.class)
public class VpnRunTest {
    private DartSide dart;
    private File config;

    @Before
    public void start() throws Exception {
        dart = DartSide.start();
        config = File.createTempFile("engine", ".json");
        Files.writeString(config.toPath(), "{\"listen\": \"127.0.0.1:1080\", \"server\": \"127.0.0.1:9\"}");
    }

    @After
    public void stop() {
        // dart.service stays null in tests where no service is created, such as refused consent.
        if (dart.service != null) {
            dart.service.get().teardown(false);
        }
    }

    private KirovVpnService connect(String engine, List<?> direct, List<?> mandatory) throws Exception {
        shadowOf(dart.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNull(dart.call("vpn", "start", Map.of("configPath", config.getPath(), "engine", engine,
                "directPackages", direct, "mandatoryPackages", mandatory)));
        dart.consent(true);
        return dart.service.get();
    }

    private List<String> engineArguments(KirovVpnService service) {
        // orElseThrow fails the test if the process does not report its arguments.
        List<String> arguments = Arrays.asList(service.engineProcess.info().arguments().orElseThrow());
        return arguments.subList(arguments.indexOf("standin.Engine") + 1, arguments.size());
    }

    @Test
    public void startWithoutConfigPathIsRefused() throws Exception {
        RemoteCallException error = (RemoteCallException) dart.call("vpn", "start", Map.of("configPath", " "));
        assertEquals("config", error.code);
        assertEquals("configPath is required", error.getMessage());
    }

    @Test
    public void notificationPermissionIsAskedFirst() throws Exception {
        // Without notification permission, start only requests that permission, with request code
        // 7302, and no service exists yet.
        assertNull(dart.call("vpn", "start", Map.of("configPath", config.getPath())));
        assertEquals(7302, shadowOf(dart.activity).getLastRequestedPermission().requestCode);
        assertNull(dart.service);
    }

    @Test
    public void deniedConsentIsAnErrorEvent() throws Exception {
        shadowOf(dart.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        dart.call("vpn", "start", Map.of("configPath", config.getPath()));
        // With the permission granted, consent is requested with code 7301; refusing it gives an
        // error event and still no service.
        assertEquals(7301, shadowOf(dart.activity).getNextStartedActivityForResult().requestCode);
        dart.consent(false);
        assertEquals("Разрешение Android VPN не выдано.", dart.awaitState("error").get("message"));
        assertNull(dart.service);
    }

    @Test
    public void hysteriaConnectsWithSplitTunnelThenStops() throws Exception {
        dart.installApp("org.a", "A");
        // Of the direct entries only org.a reaches the disallowed list, after the app's own
        // package: the padded copy is trimmed, and the duplicate, blank, uninstalled and
        // non-string entries drop out.
        KirovVpnService service = connect("hysteria", Arrays.asList(" org.a ", "org.a", "", "org.gone", 5), List.of("org.gone"));
        dart.awaitState("connected");
        // connecting is the very first event.
        assertEquals(Map.of("state", "connecting"), dart.events.get(0));
        assertEquals(List.of("-c", config.getAbsolutePath()), engineArguments(service));
        assertEquals(List.of("com.example.dgt_vpn", "org.a"), ShadowVpnBuilder.last.disallowed);
        assertEquals(List.of("10.111.0.2/32", "fd00::2/128"), ShadowVpnBuilder.last.addresses);
        // A .sock file beside the config exists while the VPN is connected and is gone after stop.
        assertTrue(new File(config.getAbsolutePath() + ".sock").exists());
        Process engine = service.engineProcess;

        assertNull(dart.call("vpn", "stop", null));
        dart.awaitState("disconnected");
        assertFalse(engine.isAlive());
        assertFalse(ShadowVpnBuilder.last.tun.getFileDescriptor().valid());
        assertFalse(new File(config.getAbsolutePath() + ".sock").exists());
        // Stop clears configPath and engine but keeps directPackages as the raw strings given,
        // untrimmed; the set holds the duplicate once and has no 5.
        SharedPreferences prefs = service.getSharedPreferences("kirovvpn_vpn", Context.MODE_PRIVATE);
        assertNull(prefs.getString("configPath", null));
        assertNull(prefs.getString("engine", null));
        assertEquals(Set.of(" org.a ", "org.a", "", "org.gone"), prefs.getStringSet("directPackages", null));
    }

    @Test
    public void xrayRunsItsEngineWithRun() throws Exception {
        KirovVpnService service = connect("xray", List.of(), List.of());
        dart.awaitState("connected");
        assertEquals(List.of("run", "-c", config.getAbsolutePath()), engineArguments(service));
    }

    @Test
    public void missingConfigOrEngineIsAnErrorEvent() throws Exception {
        // Two failures in one test: a missing config gives a message naming the engine, then an
        // empty native library directory gives a message that no engine was found for the ABI.
        config.delete();
        connect("hysteria", List.of(), List.of());
        assertEquals("Конфигурация hysteria не найдена.", dart.awaitState("error").get("message"));
        Files.writeString(config.toPath(), "{}");
        dart.activity.getApplicationInfo().nativeLibraryDir = Files.createTempDirectory("empty").toString();
        // Events are cleared so the second wait sees only the new error.
        dart.events.clear();
        connect("xray", List.of(), List.of());
        assertTrue(((String) dart.awaitState("error").get("message")).startsWith("Движок xray не найден для ABI "));
    }

    @Test
    public void stickyRestartReconnectsFromSavedSettings() throws Exception {
        KirovVpnService service = Robolectric.buildService(KirovVpnService.class).create().get();
        // A null intent is how onStartCommand sees a sticky restart; with nothing saved, the
        // service reports an error.
        service.onStartCommand(null, 0, 1);
        assertEquals("Нет конфигурации для восстановления VPN.", dart.awaitState("error").get("message"));
        service.getSharedPreferences("kirovvpn_vpn", Context.MODE_PRIVATE).edit()
                .putString("configPath", config.getPath()).putString("engine", "xray").commit();
        service.onStartCommand(null, 0, 2);
        dart.awaitState("connected");
        assertEquals("xray", service.engine);
        service.teardown(false);
    }

    @Test
    public void revokeDisconnects() throws Exception {
        KirovVpnService service = connect("hysteria", List.of(), List.of());
        dart.awaitState("connected");
        Process engine = service.engineProcess;
        // Revocation disconnects, kills the engine and drops the tun descriptor.
        service.onRevoke();
        dart.awaitState("disconnected");
        assertFalse(engine.isAlive());
        assertNull(service.tunFd);
    }

    @Test
    public void engineExitIsAnErrorEvent() throws Exception {
        KirovVpnService service = connect("hysteria", List.of(), List.of());
        dart.awaitState("connected");
        // A forced kill makes the engine exit with 137, and the error reports that code;
        // destroying the service afterwards must not add a disconnected event.
        service.engineProcess.destroyForcibly();
        assertEquals("Движок hysteria завершился с кодом 137", dart.awaitState("error").get("message"));
        dart.service.destroy();
        dart.idle();
        assertFalse(dart.events.contains(Map.of("state", "disconnected")));
    }

    @Test
    public void startDuringFailingTeardownIsNotOverrun() throws Exception {
        KirovVpnService service = connect("hysteria", List.of(), List.of());
        dart.awaitState("connected");
        // A log thread still draining keeps the failing connect's teardown in its join.
        Thread draining = new Thread(() -> LockSupport.parkNanos(3_000_000_000L));
        draining.start();
        service.proxyThread = draining;
        Thread failing = new Thread(() -> service.reportError("failed"));
        failing.start();
        // Busy-waits until reportError has set stopping, so the next connect lands inside the
        // teardown.
        while (!service.stopping.get()) {
            Thread.sleep(5);
        }
        connect("hysteria", List.of(), List.of());
        failing.join();
        assertEquals("failed", dart.awaitState("error").get("message"));
        // A single connecting event in total shows that the start made during the teardown emitted
        // none of its own, and the reported error is the failing one.
        assertEquals(1, dart.events.stream().filter(Map.of("state", "connecting")::equals).count());
    }

    @Test
    public void fdControlAnswersOnItsSocket() throws Exception {
        String path = config.getAbsolutePath() + ".sock";
        // The callback approves every descriptor. The client sends one byte, 1, over the Unix
        // socket and must read back 0, and stop removes the socket file.
        FdControl.instance.start(path, new FdControl.Callback() {
            public boolean protect(int fd) {
                return true;
            }
        });
        try (SocketChannel channel = SocketChannel.open(java.net.UnixDomainSocketAddress.of(path))) {
            channel.write(ByteBuffer.wrap(new byte[]{1}));
            ByteBuffer answer = ByteBuffer.allocate(1);
            channel.read(answer);
            assertEquals(0, answer.get(0));
        }
        FdControl.instance.stop();
        assertFalse(new File(path).exists());
    }
}
