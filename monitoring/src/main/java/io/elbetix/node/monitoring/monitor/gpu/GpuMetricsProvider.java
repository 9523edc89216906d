package io.elbetix.node.monitoring.monitor.gpu;

import io.elbetix.node.api.monitor.GpuInfo;

import java.util.List;

/**
 * Abstraction over a vendor-specific GPU metrics source.
 *
 * <p>Implementations report whether their source can be used via {@link #isAvailable()} and map the
 * metrics they read to {@link io.elbetix.node.api.monitor.GpuInfo.Device} objects via {@link #readDevices()}.</p>
 */
public interface GpuMetricsProvider {
    /** Human-readable name of this provider. */
    String name();

    /**
     * Returns {@code true} when the underlying source is present and ready to produce data.
     */
    boolean isAvailable();

    /**
     * Returns the current metrics for all devices visible to this provider.
     */
    List<GpuInfo.Device> readDevices();
}
