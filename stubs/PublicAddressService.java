/*
 * Stand-in for the public "what is my address" services that NetworkUtils asks
 * (checkip.amazonaws.com, ifconfig.me, wtfismyip.com), which can't be reached from here.
 * It answers every request with the caller's address as this connection shows it, as plain text.
 * Callers reach it through the JVM's proxy settings:
 * -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT.
 * Start it alone with: java stubs/PublicAddressService.java PORT
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public final class PublicAddressService {
    private PublicAddressService() {
    }

    /**
     * Starts the service on the loopback interface.
     * @param port the port to listen on, or 0 for a free one
     * @return the running server; stop it when done
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String address = exchange.getRemoteAddress().getAddress().getHostAddress();
            byte[] body = (address + "\n").getBytes(StandardCharsets.US_ASCII);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Public address stand-in listening on port " + server.getAddress().getPort());
    }
}
