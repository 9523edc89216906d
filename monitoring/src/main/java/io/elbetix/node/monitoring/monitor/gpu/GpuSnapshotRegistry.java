/*
 * Holds the latest GPU info in an atomic reference, so updates and reads from different threads
 * see whole snapshots without locking.
 */
package io.elbetix.node.monitoring.monitor.gpu;

import io.elbetix.node.api.monitor.GpuInfo;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * In-process holder for the latest GPU Info.
 * <br/>
 */
public class GpuSnapshotRegistry {

    /**
     * Starts from an info built with 0L and an empty list, so current never returns null before
     * the first update.
     */
    private final AtomicReference<GpuInfo> snapshot = new AtomicReference<>(new GpuInfo(0L, List.of()));

    public void update(GpuInfo info) {
        // A null update is ignored and the previous snapshot stays current.
        if (info != null) {
            snapshot.set(info);
        }
    }

    public GpuInfo current() {
        return snapshot.get();
    }
}
