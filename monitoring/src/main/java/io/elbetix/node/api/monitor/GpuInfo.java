package io.elbetix.node.api.monitor;

import java.io.Serializable;
import java.util.List;

/**
 * GPU Info at one moment: when it was read and the metrics of each device.
 */
public record GpuInfo(long timestamp, List<Device> devices) implements Serializable {

    /**
     * One GPU's metrics, as its tool reports them: utilization in percent, memory in MiB.
     */
    public record Device(int index, String name, int utilization, long memoryUsed, long memoryTotal) implements Serializable {}
}
