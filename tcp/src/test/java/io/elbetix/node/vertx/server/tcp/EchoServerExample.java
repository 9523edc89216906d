/*
 * Command-line echo server built with LimitedNetServers that writes each received buffer back,
 * optionally over TLS with a self-signed certificate, capping concurrent connections at the given
 * count with no exempt peers.
 */
package io.elbetix.node.vertx.server.tcp;

import io.vertx.core.net.NetServerOptions;
import io.vertx.core.net.SelfSignedCertificate;
import io.vertx.rxjava3.core.Vertx;

/**
 * Echo server through {@link LimitedNetServers}: arguments PORT MAX_CONNECTIONS [tls].
 */
public class EchoServerExample {

    public static void main(String[] args) {
        var options = new NetServerOptions();
        if (args.length > 2 && args[2].equals("tls")) {
            // A fresh self-signed certificate is made each run, so a client has to be told to
            // trust it.
            options.setSsl(true).setKeyCertOptions(SelfSignedCertificate.create().keyCertOptions());
        }
        var server = LimitedNetServers.create(Vertx.vertx(), options, Integer.parseInt(args[1]), peer -> false);
        server.connectHandler(socket -> socket.handler(socket::write));
        // Port 0 picks a free port; actualPort reports the one bound.
        int port = server.rxListen(Integer.parseInt(args[0])).blockingGet().actualPort();
        System.out.println("Echo server listening on port " + port);
    }
}
