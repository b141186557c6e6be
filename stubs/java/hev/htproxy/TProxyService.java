/*
 * Stand-in for hev-socks5-tunnel's TProxyService (tun2socks, a native network stack that can't
 * run here). Start reads the socks5 address and port from the YAML config and succeeds when that
 * proxy accepts a connection and the TUN descriptor is open; stop ends nothing, as no stack runs.
 */
package hev.htproxy;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TProxyService {
    public static boolean TProxyStartService(String configPath, int tunFd) {
        try (Socket socket = new Socket()) {
            String config = Files.readString(new File(configPath).toPath());
            Matcher address = Pattern.compile("(?m)^\\s+address:\\s*(\\S+)").matcher(config);
            Matcher port = Pattern.compile("(?m)^\\s+port:\\s*(\\d+)").matcher(config);
            if (!address.find() || !port.find() || !new File("/proc/self/fd/" + tunFd).exists()) {
                return false;
            }
            socket.connect(new InetSocketAddress(address.group(1), Integer.parseInt(port.group(1))), 2000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void TProxyStopService() {
    }
}
