package io.elbetix.node.vertx.server.tcp;

import java.util.concurrent.Semaphore;

/**
 * Holds one permit for each connection allowed at once.
 */
final class ConnectionLimiter {

    private final Semaphore permits;

    ConnectionLimiter(int maxConnections) {
        this.permits = new Semaphore(maxConnections);
    }

    /** Takes a permit when one is free and says whether it did. */
    boolean tryAcquire() {
        return permits.tryAcquire();
    }

    void release() {
        permits.release();
    }
}
