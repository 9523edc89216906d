package io.elbetix.node.vertx.server.tcp;

import io.netty.channel.ChannelPipeline;
import io.vertx.core.Future;
import io.vertx.core.internal.VertxInternal;
import io.vertx.core.internal.net.NetSocketInternal;
import io.vertx.core.internal.net.SslChannelProvider;
import io.vertx.core.internal.net.SslHandshakeCompletionHandler;
import io.vertx.core.internal.tls.SslContextManager;
import io.vertx.core.internal.tls.SslContextProvider;
import io.vertx.core.net.HostAndPort;
import io.vertx.core.net.NetServerOptions;
import io.vertx.core.net.ServerSSLOptions;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

/**
 * TLS installer for the server accept path. Snapshots {@link ServerSSLOptions} from a
 * {@link NetServerOptions} and asynchronously resolves an {@link SslContextProvider} via Vert.x's
 * {@link SslContextManager}.
 *
 * <p>The provider is resolved asynchronously at construction; {@link #ready()} returns a
 * {@link Future} to await before calling {@link #install}. Once ready, {@link #install} is fully
 * synchronous: it adds the SslHandler, after the HAProxy decoder if present, and a completion
 * relay. The callback fires after the TLS handshake succeeds.
 */
final class SynchronousTlsInstaller {

    /**
     * Matching on the class-name suffix finds the decoder whatever package its class comes from.
     */
    private static final String PROXY_DECODER_SUFFIX = ".HAProxyMessageDecoder";

    private final VertxInternal vertx;
    private final ServerSSLOptions sslOptions;
    private final long handshakeTimeout;
    private final TimeUnit handshakeTimeoutUnit;
    private final Future<SslContextProvider> provider;

    SynchronousTlsInstaller(VertxInternal vertx, NetServerOptions options) {
        this.vertx = vertx;
        this.sslOptions = options.getSslOptions();
        this.handshakeTimeout = options.getSslHandshakeTimeout();
        this.handshakeTimeoutUnit = options.getSslHandshakeTimeoutUnit();
        SslContextManager manager = new SslContextManager(
            SslContextManager.resolveEngineOptions(options.getSslEngineOptions(), options.isUseAlpn())
        );
        // Resolution starts here, so ready() completes asynchronously after construction.
        this.provider = manager.resolveSslContextProvider(
            sslOptions,
            null,
            sslOptions.getClientAuth(),
            sslOptions.getApplicationLayerProtocols(),
            vertx.getOrCreateContext()
        );
    }

    /** Completes once the SSL context provider has been resolved. */
    Future<SslContextProvider> ready() {
        return provider;
    }

    /**
     * Installs the SslHandler (after the HAProxy decoder if present) and relays
     * handshake completion to {@code onHandshakeSuccess}; closes the socket on failure.
     * Requires {@link #ready()} to have succeeded.
     */
    void install(NetSocketInternal socket, Runnable onHandshakeSuccess) {
        var ctx = socket.channelHandlerContext();
        var pipeline = ctx.pipeline();
        // Precondition: provider must have succeeded; result() is read without waiting.
        var channelProvider = new SslChannelProvider(vertx, provider.result(), sslOptions.isSni());
        // Requires an InetSocketAddress remote; any other address type fails this cast.
        var remote = (InetSocketAddress) ctx.channel().remoteAddress();
        var sslHandler = channelProvider.createServerHandler(
            false,
            handshakeTimeout,
            handshakeTimeoutUnit,
            HostAndPort.create(remote.getHostString(), remote.getPort())
        );
        // The proxy header arrives in plaintext before any TLS bytes. SSL therefore goes after the
        // decoder when one exists, and otherwise first, so it sees the raw stream.
        var proxyDecoder = proxyDecoderName(pipeline);
        if (proxyDecoder == null) {
            pipeline.addFirst("ssl", sslHandler);
        } else {
            pipeline.addAfter(proxyDecoder, "ssl", sslHandler);
        }
        var handshake = ctx.channel().newPromise();
        // Sits directly after ssl so it observes handshake completion and settles the promise.
        pipeline.addAfter("ssl", "handshaker", new SslHandshakeCompletionHandler(handshake));
        handshake.addListener(f -> {
            if (f.isSuccess()) {
                onHandshakeSuccess.run();
            } else {
                // Closing the channel also fires its close future, which returns any limiter
                // permit.
                socket.close();
            }
        });
    }

    private static String proxyDecoderName(ChannelPipeline pipeline) {
        // The first matching handler in pipeline order wins; null means no proxy decoder is
        // installed.
        for (var entry : pipeline) {
            if (entry.getValue().getClass().getName().endsWith(PROXY_DECODER_SUFFIX)) {
                return entry.getKey();
            }
        }
        return null;
    }
}
