/*
 * GPU metrics provider that runs an external command as a child process. isAvailable launches it
 * bare and checks the exit code; readDevices runs it with a CSV query for index, name,
 * utilization, used and total memory and parses one Device per output line. The command defaults
 * to nvidia-smi and can be another path, as the tests do with a stub script.
 */
package io.elbetix.node.monitoring.monitor.gpu;

import io.elbetix.node.api.monitor.GpuInfo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ProcessBuilder.Redirect;
import java.util.List;

/**
 * Reads NVIDIA GPUs through their own tool, nvidia-smi from PATH or the command given.
 */
public class NvidiaSmiMetricsProvider implements GpuMetricsProvider {

    private final String command;

    public NvidiaSmiMetricsProvider() {
        this("nvidia-smi");
    }

    public NvidiaSmiMetricsProvider(String command) {
        this.command = command;
    }

    @Override
    public String name() {
        return "nvidia-smi";
    }

    /** True when the command runs and exits 0. */
    @Override
    public boolean isAvailable() {
        try {
            // Output is discarded so the child cannot block on a full pipe; an exception while
            // starting, such as a missing executable, counts as unavailable.
            return new ProcessBuilder(command).redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD).start().waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    /** One device for each line such as {@code 0, Some GPU, 37, 2048, 16384}. */
    @Override
    public List<GpuInfo.Device> readDevices() {
        // noheader and nounits leave only values, one GPU per line, which the parser below depends
        // on.
        var query = new ProcessBuilder(command, "--query-gpu=index,name,utilization.gpu,memory.used,memory.total",
            "--format=csv,noheader,nounits").redirectError(Redirect.DISCARD);
        try (var lines = query.start().inputReader()) {
            // Fields split on commas with surrounding spaces dropped, so 0, Some GPU, 37, 2048,
            // 16384 gives index 0, name Some GPU, 37 percent, 2048 and 16384 MiB; a non-numeric
            // field throws NumberFormatException.
            return lines.lines().filter(line -> !line.isBlank()).map(line -> line.trim().split("\\s*,\\s*"))
                .map(f -> new GpuInfo.Device(Integer.parseInt(f[0]), f[1], Integer.parseInt(f[2]), Long.parseLong(f[3]), Long.parseLong(f[4])))
                .toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
