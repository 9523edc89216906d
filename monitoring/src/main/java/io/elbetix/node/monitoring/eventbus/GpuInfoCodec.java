package io.elbetix.node.monitoring.eventbus;

import io.elbetix.node.api.monitor.GpuInfo;

/**
 * Codec for serializing/deserializing the in-process GPU Info.
 * <br/>
 */
public class GpuInfoCodec extends AbstractCodec<GpuInfo> {

    /**
     * Fixed name handed to the base codec, so any lookup by name depends on it.
     */
    public static final String CODEC_NAME = "gio:bus:codec:node_gpu";

    public GpuInfoCodec() {
        super(CODEC_NAME);
    }
}
