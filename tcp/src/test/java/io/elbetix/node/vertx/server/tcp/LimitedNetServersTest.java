package io.elbetix.node.vertx.server.tcp;

import io.vertx.core.net.JksOptions;
import io.vertx.core.net.NetServerOptions;
import io.vertx.core.net.SelfSignedCertificate;
import io.vertx.core.net.SocketAddress;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.core.net.NetServer;
import org.junit.jupiter.api.Test;

import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LimitedNetServersTest {

    /**
     * One Vert.x instance and one certificate serve all tests; the certificate is both the
     * servers' key and the clients' trust anchor.
     */
    static final Vertx VERTX = Vertx.vertx();
    static final SelfSignedCertificate CERTIFICATE = SelfSignedCertificate.create();

    /**
     * Written on event-loop threads and read on the test thread, hence the concurrent list.
     */
    final List<SocketAddress> seen = new CopyOnWriteArrayList<>();

    /** An echo server for at most one connection. */
    NetServer server(NetServerOptions options, Predicate<SocketAddress> exempt) {
        // A limit of 1 makes the second concurrent connection the first one over the cap.
        return LimitedNetServers.create(VERTX, options, 1, exempt).connectHandler(socket -> {
            seen.add(socket.remoteAddress());
            socket.handler(socket::write);
        });
    }

    int start(NetServerOptions options, Predicate<SocketAddress> exempt) {
        // Port 0 lets the system pick a free port, which actualPort then returns.
        return server(options, exempt).rxListen(0, "127.0.0.1").blockingGet().actualPort();
    }

    static NetServerOptions tls() {
        return new NetServerOptions().setSsl(true).setKeyCertOptions(CERTIFICATE.keyCertOptions());
    }

    static Socket client(int port) throws IOException {
        var socket = new Socket("127.0.0.1", port);
        // Five seconds bounds every read, so a server that never answers fails the test instead of
        // hanging it.
        socket.setSoTimeout(5000);
        return socket;
    }

    /** TLS over the socket; the handshake comes with the first write. */
    static Socket tls(Socket plain) throws Exception {
        var context = SSLContext.getInstance("TLS");
        // Trusts only the test certificate; null key managers mean the client presents no
        // certificate of its own.
        context.init(null, CERTIFICATE.trustOptions().getTrustManagerFactory(VERTX.getDelegate()).getTrustManagers(), null);
        // autoClose true makes closing the TLS socket close the plain one beneath it.
        return context.getSocketFactory().createSocket(plain, "localhost", plain.getPort(), true);
    }

    static boolean echoes(Socket socket) throws IOException {
        socket.getOutputStream().write('x');
        return socket.getInputStream().read() == 'x';
    }

    /** Reads until the server closes the socket; a timeout throws. */
    static void awaitClose(Socket socket) throws IOException {
        socket.shutdownOutput();
        // readAllBytes returns only when the server closes its side and throws on the 5-second
        // read timeout otherwise.
        socket.getInputStream().readAllBytes();
        socket.close();
    }

    @Test
    void capClosesSocketsOverTheLimitUntilAPermitComesBack() throws Exception {
        int port = start(new NetServerOptions(), peer -> false);
        var first = client(port);
        assertTrue(echoes(first));
        // The second client is over the limit: the server closes it before its handler sees it,
        // which the single entry in seen confirms.
        awaitClose(client(port));
        assertEquals(1, seen.size());
        // Closing the first client frees its permit, so the third connection is served.
        awaitClose(first);
        assertTrue(echoes(client(port)));
    }

    @Test
    void exemptPeerIsServedWhileThePermitIsTaken() throws Exception {
        int port = start(new NetServerOptions(), peer -> peer.host().equals("127.0.0.2"));
        assertTrue(echoes(client(port)));
        assertTrue(echoes(new Socket("127.0.0.1", port, InetAddress.getByName("127.0.0.2"), 0)));
    }

    @Test
    void tlsHandsOnSocketsOnlyAfterTheirHandshake() throws Exception {
        int port = start(tls(), peer -> false);
        var plain = client(port);
        // A plaintext line instead of a TLS ClientHello fails the handshake, and the server closes
        // the socket without calling the connect handler.
        plain.getOutputStream().write("hello\r\n".getBytes());
        awaitClose(plain);
        assertTrue(seen.isEmpty());
        assertTrue(echoes(tls(client(port))));

        // With the proxy protocol on, the server expects the PROXY header before the TLS handshake
        // begins.
        int proxied = start(tls().setUseProxyProtocol(true), peer -> false);
        var socket = client(proxied);
        socket.getOutputStream().write(("PROXY TCP4 198.51.100.7 127.0.0.1 40000 " + proxied + "\r\n").getBytes());
        assertTrue(echoes(tls(socket)));
        // Entry 0 is the earlier TLS client; entry 1 shows the handler got the source address from
        // the header, not 127.0.0.1.
        assertEquals("198.51.100.7", seen.get(1).host());
    }

    @Test
    void listenFailsAndBindsNothingWhenTlsCannotLoad() {
        var server = server(new NetServerOptions().setSsl(true)
            .setKeyCertOptions(new JksOptions().setPath("missing.jks").setPassword("secret")), peer -> false);
        // The keystore file does not exist, so loading TLS fails and listen reports the error.
        assertThrows(RuntimeException.class, () -> server.rxListen(0, "127.0.0.1").blockingGet());
        // actualPort 0 shows that no port was bound.
        assertEquals(0, server.actualPort());
    }
}
