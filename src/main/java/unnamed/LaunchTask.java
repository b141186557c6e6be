/*
 * Runs one of two actions chosen by mode: mode 0 passes an error to the delegate of a
 * MethodResult, and any other mode brings up the VPN tunnel on a KirovVpnService. Tunnel start is
 * a strict sequence. It checks the config file, starts FdControl for hysteria, builds and
 * establishes the VPN interface, checks the engine binary and starts its process with log and
 * watch threads, waits for SOCKS5, writes the hev YAML, then starts TProxyService on the tun fd.
 * Each failing step calls reportError and returns. The service fields tunFd, engineProcess,
 * proxyThread and engineThread are filled along the way.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.example.dgt_vpn.vpn.FdControl;
import com.example.dgt_vpn.vpn.KirovVpnService;

import hev.htproxy.TProxyService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class LaunchTask implements Runnable {
    /**
     * Selects the branch in run: 0 forwards an error, and every other value starts the tunnel.
     */
    public final int mode;
    /**
     * Cast in run to MethodResult for mode 0 or to KirovVpnService otherwise; both casts sit
     * outside the try, so a mismatched type throws out of run.
     */
    public final Object owner;
    /**
     * Error code in mode 0; otherwise the path of the engine configuration file.
     */
    public final String text;
    /**
     * Error message in mode 0; otherwise the list of package names to keep out of the tunnel.
     */
    public final Object payload;
    /**
     * Error details in mode 0; otherwise the list of mandatory package names, used only to pick
     * the log text for ones not installed.
     */
    public final Object extra;

    public LaunchTask(Object owner, String text, Object payload, Object extra, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.text = text;
        this.payload = payload;
        this.extra = extra;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (mode) {
            case 0:
                // Forwards an error (code, message, details) to the wrapped result.
                MethodResult methodResult = (MethodResult) owner;
                ((MethodResult) methodResult.delegate).error(text, (String) payload, extra);
                return;
            default:
                // Starts the VPN tunnel: engine process, SOCKS5 check and hev-socks5-tunnel.
                KirovVpnService service = (KirovVpnService) owner;
                List packages = (List) payload;
                List mandatory = (List) extra;
                try {
                    File file = new File(text);
                    // A missing config ends the start before FdControl, the VPN interface or the
                    // engine is touched.
                    if (!file.exists()) {
                        service.reportError("Конфигурация " + service.engine + " не найдена.");
                        return;
                    }
                    String engine = service.engine;
                    // Only the engine name hysteria changes behaviour: it starts FdControl, picks
                    // libhysteria.so and drops the run subcommand; any other name uses libxray.so.
                    boolean isHysteria = SafeOps.areEqual(engine, "hysteria");
                    if (isHysteria) {
                        // The control socket path is the config path plus .sock, so
                        // /data/x/conf.json gives /data/x/conf.json.sock.
                        FdControl.instance.start(file.getAbsolutePath() + ".sock", service);
                    }
                    // The app's own package is excluded so the engine process it starts is not
                    // routed back into the tunnel; default routes for IPv4 and IPv6 capture all
                    // other traffic, and the addresses and MTU must match the YAML written later.
                    VpnService.Builder builder = service.new Builder().setSession("KirovVPN").addDisallowedApplication(service.getPackageName()).addAddress("10.111.0.2", 32).addRoute("0.0.0.0", 0).addAddress("fd00::2", 128).addRoute("::", 0).addDnsServer("1.1.1.1").setMtu(1500);
                    // Seeding the set with the own package means a list entry naming this app is
                    // skipped rather than excluded a second time.
                    LinkedHashSet seen = new LinkedHashSet(MapFactory.mapCapacity(1));
                    seen.add(service.getPackageName());
                    Set mandatorySet = CollectionUtils.toSet(mandatory);
                    for (String packageName : (List<String>) packages) {
                        String trimmed = StringUtils.trim(packageName).toString();
                        // Entries are trimmed, blanks and repeats are dropped, so [" a ", "a", ""]
                        // processes a once.
                        if (trimmed.length() != 0 && seen.add(trimmed)) {
                            boolean installed = false;
                            try {
                                // getPackageInfo only probes installation; NameNotFoundException
                                // means absent, and any other failure is logged and also treated
                                // as absent.
                                service.getPackageManager().getPackageInfo(trimmed, 0);
                                installed = true;
                            } catch (PackageManager.NameNotFoundException unused) {
                            } catch (Throwable error) {
                                Log.w("KirovVpnVpn", "package check failed for " + trimmed + ": " + error.getMessage());
                            }
                            if (!installed) {
                                // Being mandatory changes only the log message; an absent package
                                // is skipped either way.
                                if (mandatorySet.contains(trimmed)) {
                                    Log.w("KirovVpnVpn", "mandatory package is not installed; kept in catalog, skipped: " + trimmed);
                                } else {
                                    Log.w("KirovVpnVpn", "split-tunnel package is not installed; skipped: " + trimmed);
                                }
                                continue;
                            }
                            try {
                                // The package can vanish between the check and this call, which
                                // throws NameNotFoundException and is logged instead of aborting
                                // the start.
                                builder.addDisallowedApplication(trimmed);
                            } catch (PackageManager.NameNotFoundException unused) {
                                Log.w("KirovVpnVpn", "split-tunnel package disappeared during setup; skipped: " + trimmed);
                            }
                        }
                    }
                    ParcelFileDescriptor descriptor = builder.establish();
                    // A null descriptor ends the start with an error; the engine is never launched
                    // without an interface.
                    if (descriptor == null) {
                        service.reportError("VpnService.establish() вернул null");
                        return;
                    }
                    // The descriptor is stored on the service before the engine starts, so the
                    // service holds it even when a later step fails.
                    service.tunFd = descriptor;
                    int tunnelFd = descriptor.getFd();
                    String libraryName = isHysteria ? "libhysteria.so" : "libxray.so";
                    // The engine ships as a .so in the native library directory; when it is
                    // missing the error lists Build.SUPPORTED_ABIS to show which ABIs were looked
                    // for.
                    File engineBinary = new File(service.getApplicationInfo().nativeLibraryDir, libraryName);
                    if (!engineBinary.exists()) {
                        service.reportError("Движок " + service.engine + " не найден для ABI " + ArrayUtils.joinToString(Build.SUPPORTED_ABIS));
                        return;
                    } else if (!engineBinary.canExecute()) {
                        service.reportError("Движок " + service.engine + " не имеет права execute");
                        return;
                    } else {
                        // For xray the command becomes [<nativeLibraryDir>/libxray.so, run, -c,
                        // <config path>]; for hysteria it is the binary followed by -c and the
                        // path.
                        Collection engineArgs = isHysteria ? Lists.listOf(new String[]{"-c", file.getAbsolutePath()}) : Lists.listOf(new String[]{"run", "-c", file.getAbsolutePath()});
                        Collection command = CollectionHelpers.listOf(engineBinary.getAbsolutePath());
                        ArrayList commandLine = new ArrayList(engineArgs.size() + command.size());
                        commandLine.addAll(command);
                        commandLine.addAll(engineArgs);
                        // Merging stderr into stdout lets the single ProcessLogReader thread see
                        // all engine output.
                        Process process = new ProcessBuilder(commandLine).redirectErrorStream(true).start();
                        service.engineProcess = process;
                        Thread logThread = new Thread(new ProcessLogReader(service, process), "kirovvpn-" + service.engine + "-log");
                        logThread.start();
                        service.proxyThread = logThread;
                        Thread watchThread = new Thread(new ServiceRunnable(1, service, process), "kirovvpn-" + service.engine + "-watch");
                        watchThread.start();
                        service.engineThread = watchThread;
                        // The tunnel config is written only after waitForProxyReady reports the
                        // engine's SOCKS5 listener is up.
                        if (!service.waitForProxyReady()) {
                            service.reportError("SOCKS5 движка " + service.engine + " не поднялся");
                            return;
                        }
                        // One file per engine name in filesDir, such as hev-xray.yaml, is
                        // overwritten on every start.
                        File tunnelConfig = new File(service.getFilesDir(), "hev-" + service.engine + ".yaml");
                        Charset charset = Charsets.UTF_8;
                        FileOutputStream fileOutputStream = new FileOutputStream(tunnelConfig);
                        try {
                            // The socks5 section points at local port 1080, which the engine
                            // config must serve.
                            byte[] bytes = "tunnel:\n  mtu: 1500\n  ipv4: 10.111.0.2\n  ipv6: fd00::2\nsocks5:\n  address: 127.0.0.1\n  port: 1080\n  udp: udp\nmisc:\n  log-level: info".getBytes(charset);
                            fileOutputStream.write(bytes);
                        } catch (Throwable writeError) {
                            // On a write failure the stream is closed with the error attached,
                            // then the error is rethrown to the outer catch.
                            SafeOps.closeFinally(fileOutputStream, writeError);
                            throw writeError;
                        }
                        fileOutputStream.close();
                        // The tun fd and the YAML path go to the native tunnel; a false result
                        // ends the start.
                        if (!TProxyService.TProxyStartService(tunnelConfig.getAbsolutePath(), tunnelFd)) {
                            service.reportError("hev-socks5-tunnel не запустился");
                            return;
                        }
                        // Foreground status and the connected broadcast happen only after every
                        // earlier step succeeded.
                        service.startForeground(KirovVpnService.NOTIFICATION_ID, service.buildNotification("Подключено · KirovVPN"));
                        service.broadcastState("connected", null);
                        Log.i("KirovVpnVpn", "tunnel established engine=" + service.engine);
                        return;
                    }
                } catch (Throwable error) {
                    // Any throwable, including an IOException from starting the process, is
                    // reported with its message.
                    service.reportError("Ошибка запуска " + service.engine + ": " + error.getMessage());
                    return;
                }
        }
    }
}
