/*
 * Demo that runs a GpuMonitor against the real nvidia-smi and sends the registry's latest snapshot
 * to an event-bus consumer three times, printing each reply, before stopping the monitor and
 * closing Vert.x.
 */
package io.elbetix.node.monitoring.monitor.gpu;

import io.elbetix.node.monitoring.eventbus.GpuInfoCodec;
import io.elbetix.node.monitoring.spring.GpuConfiguration;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Polls nvidia-smi every DELAY seconds (argument, default 1) and sends the snapshot over the event bus.
 */
public class GpuMonitorExample {

    public static void main(String[] args) throws Exception {
        long delay = args.length > 0 ? Long.parseLong(args[0]) : 1;
        var vertx = Vertx.vertx();
        var bus = vertx.eventBus().registerCodec(new GpuInfoCodec());
        // The consumer answers with the snapshot's text form so each request has a reply to print.
        bus.consumer("gpu", message -> message.reply("arrived: " + message.body())).completion().await();
        var registry = new GpuSnapshotRegistry();
        var monitor = new GpuMonitor(new GpuConfiguration(true, delay, TimeUnit.SECONDS), List.of(new NvidiaSmiMetricsProvider()), registry);
        monitor.start();
        for (int i = 0; i < 3; i++) {
            // Sleeping one delay between requests gives the monitor time to take a new sample.
            Thread.sleep(TimeUnit.SECONDS.toMillis(delay));
            // The codec name must be set on each request, since GpuInfo is sent with the
            // registered user codec.
            System.out.println(bus.request("gpu", registry.current(), new DeliveryOptions().setCodecName(GpuInfoCodec.CODEC_NAME)).await().body());
        }
        monitor.stop();
        vertx.close().await();
    }
}
