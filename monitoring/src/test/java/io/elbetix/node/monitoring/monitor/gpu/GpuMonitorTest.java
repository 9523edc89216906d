/*
 * Tests GpuMonitor with a stub script standing in for nvidia-smi, whose output matches SAMPLES.
 * The run helper starts a monitor on the shared registry, waits until a snapshot replaces the
 * zero-timestamp placeholder, stops the monitor and returns what the registry then holds.
 */
package io.elbetix.node.monitoring.monitor.gpu;

import io.elbetix.node.api.monitor.GpuInfo;
import io.elbetix.node.api.monitor.GpuInfo.Device;
import io.elbetix.node.monitoring.spring.GpuConfiguration;
import org.junit.jupiter.api.Test;

import java.util.List;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GpuMonitorTest {

    /**
     * The relative path resolves against the working directory the tests run in.
     */
    static final GpuMetricsProvider STUB = new NvidiaSmiMetricsProvider("../stubs/nvidia-smi");
    static final List<Device> SAMPLES = List.of(
        new Device(0, "Sample GPU A", 37, 2048, 16384), new Device(1, "Sample GPU B", 5, 512, 8192));

    final GpuSnapshotRegistry registry = new GpuSnapshotRegistry();

    GpuInfo run(boolean enabled, GpuMetricsProvider... providers) throws InterruptedException {
        var monitor = new GpuMonitor(new GpuConfiguration(enabled, 50, MILLISECONDS), List.of(providers), registry);
        monitor.start();
        // Waits up to 100 times 50 ms, about 5 seconds; when disabled, the loop runs the full time
        // because the placeholder timestamp stays 0.
        for (int i = 0; i < 100 && registry.current().timestamp() == 0; i++) {
            Thread.sleep(50);
        }
        monitor.stop();
        return registry.current();
    }

    @Test
    void pollsDevicesIntoTheRegistryUntilStopped() throws Exception {
        long before = System.currentTimeMillis();
        var info = run(true, STUB);
        assertTrue(info.timestamp() >= before);
        assertEquals(SAMPLES, info.devices());
        Thread.sleep(200);
        // After stop no further poll replaces the snapshot, so the registry still holds the very
        // same object.
        assertSame(info, registry.current());
    }

    @Test
    void disabledMonitorKeepsThePlaceholder() throws Exception {
        // A disabled monitor never schedules a poll, so the placeholder with timestamp 0 remains.
        assertEquals(0L, run(false, STUB).timestamp());
    }

    @Test
    void unavailableProviderGivesNoDevices() throws Exception {
        var missing = new NvidiaSmiMetricsProvider("../stubs/no-such-tool");
        assertFalse(missing.isAvailable());
        // false is the standard command that exits 1, so a command that runs but fails also counts
        // as unavailable.
        assertFalse(new NvidiaSmiMetricsProvider("false").isAvailable());
        // The missing provider is skipped and only the stub's devices appear.
        assertEquals(SAMPLES, run(true, missing, STUB).devices());
    }
}
