/*
 * Stand-in for the public-address service (the real one is on the internet, out of reach): a tiny
 * HTTP server on a loopback port that answers each request with the address the request came from.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class PublicAddressServer {
    /** Starts serving on the port (0 picks a free one) and returns the port. */
    public static int start(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket client = server.accept()) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                    for (String line; (line = reader.readLine()) != null && !line.isEmpty(); ) {
                        // The request and its headers are read and not needed.
                    }
                    byte[] body = (client.getInetAddress().getHostAddress() + "\n").getBytes(StandardCharsets.UTF_8);
                    OutputStream output = client.getOutputStream();
                    output.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
                            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    output.write(body);
                } catch (IOException e) {
                    if (server.isClosed()) {
                        return;
                    }
                }
            }
        }, "public-address");
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }
}
