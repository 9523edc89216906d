package io.elbetix.node.vertx.server.tcp;

import io.vertx.core.internal.VertxInternal;
import io.vertx.core.net.NetServerOptions;
import io.vertx.core.net.SocketAddress;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.core.net.NetServer;

import java.util.function.Predicate;

/**
 * Creates TCP servers that cap concurrent connections, exempt peers aside, and install TLS themselves.
 */
public final class LimitedNetServers {

    private LimitedNetServers() {
    }

    public static NetServer create(Vertx vertx, NetServerOptions options, int maxConnections, Predicate<SocketAddress> exempt) {
        var core = (VertxInternal) vertx.getDelegate();
        var tls = options.isSsl() ? new SynchronousTlsInstaller(core, options) : null;
        // The installer puts TLS on each accepted socket; SSL left on would add a second layer under it.
        var coreServer = core.createNetServer(new NetServerOptions(options).setSsl(false));
        return new LimitedNetServer(coreServer, new ConnectionLimiter(maxConnections), exempt, tls);
    }
}
