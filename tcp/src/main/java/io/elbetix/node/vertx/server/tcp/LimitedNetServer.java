/*
 * Wraps a Vert.x NetServer so that each accepted socket takes a slot from a connection limiter,
 * unless its remote address is exempt, and optionally gets TLS installed before the user's handler
 * sees it. connectHandler sends each delegate socket through accept, which releases the slot when
 * the channel closes. Every listen variant waits for the TLS installer to be ready before binding,
 * so install only runs after ready has completed.
 */
package io.elbetix.node.vertx.server.tcp;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.vertx.core.Handler;
import io.vertx.core.internal.net.NetSocketInternal;
import io.vertx.core.net.SocketAddress;
import io.vertx.rxjava3.core.net.NetServer;
import io.vertx.rxjava3.core.net.NetSocket;

import java.util.function.Predicate;
import java.util.function.Supplier;

final class LimitedNetServer extends NetServer {

    private final ConnectionLimiter limiter;
    private final Predicate<SocketAddress> exempt;
    private final SynchronousTlsInstaller tls;

    LimitedNetServer(
        io.vertx.core.net.NetServer delegate,
        ConnectionLimiter limiter,
        Predicate<SocketAddress> exempt,
        SynchronousTlsInstaller tls
    ) {
        super(delegate);
        this.limiter = limiter;
        this.exempt = exempt;
        this.tls = tls;
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by identity, so two wrappers around the same delegate are never equal.
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    public NetServer connectHandler(Handler<NetSocket> handler) {
        getDelegate().connectHandler(socket -> accept(socket, handler));
        return this;
    }

    private void accept(io.vertx.core.net.NetSocket socket, Handler<NetSocket> handler) {
        var internal = (NetSocketInternal) socket;
        // Exempt addresses skip both acquire and release, so they never use a slot.
        if (!exempt.test(socket.remoteAddress(true))) {
            if (!limiter.tryAcquire()) {
                // A refused socket is closed and never reaches the handler; no release is
                // registered because nothing was acquired.
                socket.close();
                return;
            }
            // Tying release to the channel's close future frees the slot once per acquired socket,
            // whichever side closes it.
            internal.channelHandlerContext().channel().closeFuture().addListener(f -> limiter.release());
        }
        if (tls == null) {
            handler.handle(NetSocket.newInstance(socket));
        } else {
            // The handler runs only after the TLS handshake succeeds; the installer closes the
            // socket on failure.
            tls.install(internal, () -> handler.handle(NetSocket.newInstance(socket)));
        }
    }

    private Single<NetServer> afterTlsReady(Supplier<Single<NetServer>> listen) {
        // Without TLS this completes at once. Otherwise a failed provider future fails the
        // Completable, so the server never binds.
        Completable ready = tls == null ? Completable.complete() : Completable.fromCompletionStage(tls.ready().toCompletionStage());
        // Deferring the call makes the bind start only after the TLS context is ready.
        return ready.andThen(Single.defer(listen::get));
    }

    public Single<NetServer> listen() {
        return rxListen();
    }

    @Override
    public Single<NetServer> rxListen() {
        return afterTlsReady(() -> super.rxListen());
    }

    public Single<NetServer> listen(int port, String host) {
        return rxListen(port, host);
    }

    @Override
    public Single<NetServer> rxListen(int port, String host) {
        return afterTlsReady(() -> super.rxListen(port, host));
    }

    public Single<NetServer> listen(int port) {
        return rxListen(port);
    }

    @Override
    public Single<NetServer> rxListen(int port) {
        return afterTlsReady(() -> super.rxListen(port));
    }

    public Single<NetServer> listen(SocketAddress localAddress) {
        return rxListen(localAddress);
    }

    @Override
    public Single<NetServer> rxListen(SocketAddress localAddress) {
        return afterTlsReady(() -> super.rxListen(localAddress));
    }
}
