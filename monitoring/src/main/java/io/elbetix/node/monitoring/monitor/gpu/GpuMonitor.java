/*
 * Samples GPU metrics on one background thread and publishes each sample to a registry. start
 * schedules poll at the configured fixed delay, or does nothing when the configuration is
 * disabled; stop shuts the thread down. Each poll asks every available provider for its devices,
 * concatenates them in provider order and stores one timestamped GpuInfo.
 */
package io.elbetix.node.monitoring.monitor.gpu;

import io.elbetix.node.api.monitor.GpuInfo;
import io.elbetix.node.monitoring.spring.GpuConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Polls the available providers as the configuration says and keeps their devices in the registry.
 */
public class GpuMonitor {

    private final GpuConfiguration configuration;
    private final List<GpuMetricsProvider> providers;
    private final GpuSnapshotRegistry registry;
    private ScheduledExecutorService executor;

    public GpuMonitor(GpuConfiguration configuration, List<GpuMetricsProvider> providers, GpuSnapshotRegistry registry) {
        this.configuration = configuration;
        this.providers = providers;
        this.registry = registry;
    }

    public void start() {
        if (configuration.enabled()) {
            executor = Executors.newSingleThreadScheduledExecutor();
            // Initial delay 0 makes the first poll immediate; a fixed delay counts from the end of
            // each poll, so a slow provider call never overlaps the next poll.
            executor.scheduleWithFixedDelay(this::poll, 0, configuration.delay(), configuration.unit());
        }
    }

    /** Ends the polling; a poll under way finishes first. */
    public void stop() throws InterruptedException {
        if (executor != null) {
            executor.shutdown();
            // Waits up to one minute for a poll already running.
            executor.awaitTermination(1, TimeUnit.MINUTES);
        }
    }

    private void poll() {
        var devices = new ArrayList<GpuInfo.Device>();
        for (var provider : providers) {
            // Availability is checked again on every poll, so a provider that appears or
            // disappears later is picked up.
            if (provider.isAvailable()) {
                devices.addAll(provider.readDevices());
            }
        }
        // A snapshot is stored even when no provider is available, then with an empty device list.
        registry.update(new GpuInfo(System.currentTimeMillis(), devices));
    }
}
