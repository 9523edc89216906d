/*
 * Checks that a new GpuSnapshotRegistry starts with an empty zero-timestamp snapshot and keeps the
 * last snapshot it was given.
 */
package io.elbetix.node.monitoring.monitor.gpu;

import io.elbetix.node.api.monitor.GpuInfo;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class GpuSnapshotRegistryTest {

    @Test
    void keepsTheLatestSnapshotFromTheEmptyPlaceholderOn() {
        var registry = new GpuSnapshotRegistry();
        assertEquals(new GpuInfo(0L, List.of()), registry.current());
        var info = new GpuInfo(1L, List.of());
        registry.update(info);
        // A null update leaves the earlier snapshot in place.
        registry.update(null);
        assertSame(info, registry.current());
    }
}
