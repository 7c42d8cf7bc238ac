package org.braronex.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import stubs.PublicAddressService;

class NetworkUtilsTest {
    private HttpServer server;

    /** Sends every plain HTTP request of this JVM to localhost:port. */
    private static void useProxy(int port) {
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private void startStandIn() throws IOException {
        // Port 0 lets the system pick a free port, which is read back from the bound address and
        // passed to the proxy settings.
        server = PublicAddressService.start(0);
        useProxy(server.getAddress().getPort());
    }

    @AfterEach
    void clearProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    void publicIpComesFromTheAddressServices() throws IOException {
        startStandIn();
        assertEquals("127.0.0.1", NetworkUtils.getMyPublicIp());
        assertEquals("127.0.0.1/32", NetworkUtils.getMyPublicIpAsCidr());
    }

    @Test
    void publicIpIsNullWhenNoServiceAnswers() throws IOException {
        int closedPort;
        // Binding and then closing a socket gives a port that nothing listens on, so every proxied
        // request is refused and getMyPublicIp returns null.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        useProxy(closedPort);
        assertNull(NetworkUtils.getMyPublicIp());
    }

    @Test
    void getIpReturnsTheFirstGroupOrNull() throws IOException {
        startStandIn();
        assertEquals("127.0.0", NetworkUtils.getIp("http://ifconfig.me/ip", "^(\\d+\\.\\d+\\.\\d+)\\."));
        assertNull(NetworkUtils.getIp("http://ifconfig.me/ip", "(no address here)"));
    }

    @Test
    void verifyAccessTellsWhetherTheUrlCanBeRead(@TempDir File tmp) throws IOException {
        File file = new File(tmp, "here.txt");
        assertTrue(file.createNewFile());
        // A file: URL needs no proxy: an existing file counts as readable and a missing one does
        // not.
        assertTrue(NetworkUtils.verifyAccess(file.toURI().toURL()));
        assertFalse(NetworkUtils.verifyAccess(new File(tmp, "missing.txt").toURI().toURL()));
    }
}
