package com.zalsavan.mcp.observability;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread-safe in-memory metrics collector for MCP operations.
 *
 * <p>Aggregates tool invocation counts, durations, error counts, and active session
 * count. A single shared instance can be used across all clients and servers—all
 * counters are backed by {@link ConcurrentHashMap} and atomic integers/longs.
 *
 * <pre>{@code
 * McpMetricsCollector metrics = new McpMetricsCollector();
 * metrics.recordToolInvocation("get_weather", true, Duration.ofMillis(42));
 * metrics.recordToolInvocation("get_weather", false, Duration.ofMillis(100));
 * metrics.incrementActiveSessions();
 *
 * System.out.println(metrics.getToolInvocationCounts());    // {get_weather=2}
 * System.out.println(metrics.getToolAverageDurations());     // {get_weather=71.0}
 * System.out.println(metrics.getActiveSessions());           // 1
 * }</pre>
 */
public class McpMetricsCollector {

    private final ConcurrentHashMap<String, AtomicLong> toolSuccessCounts = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, AtomicLong> toolFailureCounts = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, AtomicLong> toolDurationTotalNanos = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, AtomicLong> toolDurationCounts = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, AtomicLong> errorCounts = new ConcurrentHashMap<>();
    private final AtomicInteger activeSessions = new AtomicInteger(0);

    /**
     * Records a single tool invocation.
     *
     * @param toolName the tool name (e.g., "get_weather")
     * @param success  whether the invocation succeeded
     * @param duration wall-clock time for the invocation
     */
    public void recordToolInvocation(String toolName, boolean success, Duration duration) {
        if (toolName == null) return;
        if (success) {
            toolSuccessCounts.computeIfAbsent(toolName, k -> new AtomicLong(0)).incrementAndGet();
        } else {
            toolFailureCounts.computeIfAbsent(toolName, k -> new AtomicLong(0)).incrementAndGet();
        }
        toolDurationTotalNanos.computeIfAbsent(toolName, k -> new AtomicLong(0))
                .addAndGet(duration.toNanos());
        toolDurationCounts.computeIfAbsent(toolName, k -> new AtomicLong(0)).incrementAndGet();
    }

    /**
     * Records an error with a classification type. Optionally scoped to a specific tool.
     *
     * @param errorType classification (e.g., "TIMEOUT", "PARSE_ERROR", "TRANSPORT_ERROR")
     * @param toolName  related tool, or {@code null} for global errors
     */
    public void recordError(String errorType, String toolName) {
        if (errorType == null) return;
        String key = toolName != null ? errorType + ":" + toolName : errorType;
        errorCounts.computeIfAbsent(key, k -> new AtomicLong(0)).incrementAndGet();
    }

    /** Increments the active-session gauge. */
    public void incrementActiveSessions() {
        activeSessions.incrementAndGet();
    }

    /** Decrements the active-session gauge. */
    public void decrementActiveSessions() {
        activeSessions.decrementAndGet();
    }

    /**
     * Returns per-tool invocation counts (success + failure).
     *
     * @return snapshot of tool name → total invocation count, sorted by tool name
     */
    public Map<String, Long> getToolInvocationCounts() {
        Map<String, Long> result = new LinkedHashMap<>();
        // Merge success and failure counts
        Set<String> allTools = new TreeSet<>();
        allTools.addAll(toolSuccessCounts.keySet());
        allTools.addAll(toolFailureCounts.keySet());
        for (String tool : allTools) {
            long success = toolSuccessCounts.getOrDefault(tool, new AtomicLong()).get();
            long failure = toolFailureCounts.getOrDefault(tool, new AtomicLong()).get();
            result.put(tool, success + failure);
        }
        return result;
    }

    /**
     * Returns per-tool average duration in milliseconds.
     *
     * @return snapshot of tool name → average duration (ms)
     */
    public Map<String, Double> getToolAverageDurations() {
        Map<String, Double> result = new LinkedHashMap<>();
        for (Map.Entry<String, AtomicLong> entry : toolDurationTotalNanos.entrySet()) {
            String tool = entry.getKey();
            long totalNanos = entry.getValue().get();
            long count = toolDurationCounts.getOrDefault(tool, new AtomicLong()).get();
            if (count > 0) {
                result.put(tool, totalNanos / (count * 1_000_000.0));
            }
        }
        return result;
    }

    /**
     * Returns error counts per classification (and tool if scoped).
     *
     * @return snapshot of error key → count
     */
    public Map<String, Long> getErrorCounts() {
        Map<String, Long> result = new LinkedHashMap<>();
        for (Map.Entry<String, AtomicLong> entry : errorCounts.entrySet()) {
            result.put(entry.getKey(), entry.getValue().get());
        }
        return result;
    }

    /**
     * Returns the current active session count.
     *
     * @return session count
     */
    public int getActiveSessions() {
        return activeSessions.get();
    }

    /**
     * Returns a complete summary of all collected metrics.
     *
     * @return map with keys: toolInvocationCounts, toolAverageDurations, errorCounts, activeSessions
     */
    public Map<String, Object> getSummary() {
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("toolInvocationCounts", getToolInvocationCounts());
        summary.put("toolAverageDurations", getToolAverageDurations());
        summary.put("errorCounts", getErrorCounts());
        summary.put("activeSessions", getActiveSessions());
        return summary;
    }

    /** Resets all metrics to zero. */
    public void reset() {
        toolSuccessCounts.clear();
        toolFailureCounts.clear();
        toolDurationTotalNanos.clear();
        toolDurationCounts.clear();
        errorCounts.clear();
        activeSessions.set(0);
    }
}
