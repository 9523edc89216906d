package io.elbetix.node.monitoring.spring;

import java.util.concurrent.TimeUnit;

/**
 * Configuration for GPU Info polling: whether it is enabled, and its delay with the delay's time unit.
 */
public record GpuConfiguration(boolean enabled, long delay, TimeUnit unit) {}
