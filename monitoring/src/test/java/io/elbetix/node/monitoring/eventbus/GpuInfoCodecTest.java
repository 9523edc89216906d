/*
 * Tests GpuInfoCodec both through a live event bus and by calling its wire methods directly, using
 * one two-device snapshot.
 */
package io.elbetix.node.monitoring.eventbus;

import io.elbetix.node.api.monitor.GpuInfo;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.DeliveryOptions;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;

class GpuInfoCodecTest {

    static final GpuInfo INFO = new GpuInfo(42L, List.of(
        new GpuInfo.Device(0, "A", 37, 2048, 16384), new GpuInfo.Device(1, "B", 5, 512, 8192)));

    @Test
    void carriesGpuInfoOnTheEventBus() throws Exception {
        var vertx = Vertx.vertx();
        vertx.eventBus().registerCodec(new GpuInfoCodec());
        var arrived = new CompletableFuture<>();
        // Waits for the consumer registration to complete so the send cannot arrive before a
        // handler exists.
        vertx.eventBus().consumer("gpu", message -> arrived.complete(message.body())).completion().await();
        // The codec is chosen by name per send; this Vert.x instance is not clustered, so delivery
        // stays local and goes through transform.
        vertx.eventBus().send("gpu", INFO, new DeliveryOptions().setCodecName(GpuInfoCodec.CODEC_NAME));
        assertEquals(INFO, arrived.get(5, SECONDS));
        vertx.close();
    }

    @Test
    void decodesWhatItEncodedFromTheGivenPosition() {
        var codec = new GpuInfoCodec();
        // Four bytes of text come first, so decoding from position 4 checks that the codec reads
        // from pos rather than the start of the buffer.
        var buffer = Buffer.buffer("head");
        codec.encodeToWire(buffer, INFO);
        assertEquals(INFO, codec.decodeFromWire(4, buffer));
    }
}
