package com.zalsavan.spi;

import java.time.Duration;

/**
 * Something whose health can be probed, such as a remote MCP server.
 */
@FunctionalInterface
public interface Healthcheckable {

    /**
     * Probes the target once.
     *
     * @param timeout how long the probe may take
     * @return the outcome of the probe
     */
    HealthStatus checkHealth(Duration timeout);

    /**
     * Outcome of a health probe.
     *
     * @param healthy whether the target answered
     * @param reason  why the target is unreachable, or {@code null} when healthy
     * @param latency how long the probe took
     */
    record HealthStatus(boolean healthy, String reason, Duration latency) {

        public static HealthStatus healthy(Duration latency) {
            return new HealthStatus(true, null, latency);
        }

        public static HealthStatus unreachable(String reason, Duration latency) {
            return new HealthStatus(false, reason, latency);
        }
    }
}
