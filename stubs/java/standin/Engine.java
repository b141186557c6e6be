/*
 * Stand-in for the hysteria and xray engines, which can't be had here: a small program that the
 * host installs as libhysteria.so / libxray.so (a shell script running it). It reads the JSON
 * config given after -c, serves SOCKS5 CONNECT on its "listen" address and forwards each
 * connection to its "server" (host:port) whatever the requested target, logging a line for each.
 * It runs until killed.
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Engine {
    public static void main(String[] args) throws IOException {
        String config = Files.readString(Path.of(args[Arrays.asList(args).indexOf("-c") + 1]));
        String listen = field(config, "listen");
        String server = field(config, "server");
        int colon = listen.lastIndexOf(':');
        ServerSocket socks = new ServerSocket(Integer.parseInt(listen.substring(colon + 1)), 50,
                InetAddress.getByName(listen.substring(0, colon)));
        System.out.println("SOCKS5 listening on " + listen + ", upstream " + server);
        while (true) {
            Socket client = socks.accept();
            new Thread(() -> serve(client, server)).start();
        }
    }

    private static String field(String config, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]+)\"").matcher(config);
        if (!matcher.find()) {
            throw new IllegalArgumentException("config has no \"" + name + "\"");
        }
        return matcher.group(1);
    }

    private static void serve(Socket client, String server) {
        try (client) {
            DataInputStream input = new DataInputStream(client.getInputStream());
            OutputStream output = client.getOutputStream();
            if (input.read() != 5) {
                return;
            }
            input.readFully(new byte[input.readUnsignedByte()]);
            // Always picks no authentication, whatever methods the client offered (they were read
            // and dropped above), while the real engines can be set to require a user and
            // password.
            output.write(new byte[]{5, 0});
            byte[] head = new byte[4];
            input.readFully(head);
            byte[] address = new byte[head[3] == 1 ? 4 : head[3] == 4 ? 16 : input.readUnsignedByte()];
            input.readFully(address);
            int port = input.readUnsignedShort();
            String target = head[3] == 3 ? new String(address, StandardCharsets.UTF_8) : InetAddress.getByAddress(address).getHostAddress();
            // Anything but CONNECT, such as UDP ASSOCIATE, gets reply 7 (command not supported),
            // while the real engines' SOCKS5 side also relays UDP.
            if (head[1] != 1) {
                output.write(new byte[]{5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            int colon = server.lastIndexOf(':');
            try (Socket upstream = new Socket(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)))) {
                output.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                System.out.println("CONNECT " + target + ":" + port + " via " + server);
                Thread back = new Thread(() -> pipe(upstream, client));
                back.start();
                pipe(client, upstream);
                back.join();
            } catch (IOException e) {
                System.out.println("CONNECT " + target + ":" + port + " failed: " + e.getMessage());
                output.write(new byte[]{5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
            }
        } catch (IOException | InterruptedException e) {
            // The client went away.
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            InputStream input = from.getInputStream();
            OutputStream output = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) >= 0; ) {
                output.write(buffer, 0, read);
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // Either side closed.
        }
    }
}
