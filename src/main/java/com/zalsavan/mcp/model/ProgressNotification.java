/*
 * Reports how far a long-running operation, named by its progress token, has advanced, with an
 * optional total. A null total marks the progress as indeterminate, and the percentage, completion
 * and text helpers all branch on whether the total is known.
 */
package com.zalsavan.mcp.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Progress notification for long-running operations
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProgressNotification {
    
    @JsonProperty("progressToken")
    private String progressToken;
    
    @JsonProperty("progress")
    private long progress;
    
    /**
     * Boxed so that null can stand for an unknown total; of always supplies a value, while
     * indeterminate passes null.
     */
    @JsonProperty("total")
    private Long total;
    
    public ProgressNotification() {
    }
    
    public ProgressNotification(String progressToken, long progress, Long total) {
        this.progressToken = progressToken;
        this.progress = progress;
        this.total = total;
    }
    
    /**
     * Create a progress notification with known total
     */
    public static ProgressNotification of(String token, long progress, long total) {
        return new ProgressNotification(token, progress, total);
    }
    
    /**
     * Create a progress notification without total (indeterminate progress)
     */
    public static ProgressNotification indeterminate(String token, long progress) {
        return new ProgressNotification(token, progress, null);
    }
    
    public String getProgressToken() {
        return progressToken;
    }
    
    public void setProgressToken(String progressToken) {
        this.progressToken = progressToken;
    }
    
    public long getProgress() {
        return progress;
    }
    
    public void setProgress(long progress) {
        this.progress = progress;
    }
    
    public Long getTotal() {
        return total;
    }
    
    public void setTotal(Long total) {
        this.total = total;
    }
    
    /**
     * Calculate percentage if total is known, otherwise -1
     */
    public int getPercentage() {
        // A zero total is treated like an unknown one, so no division by zero happens.
        if (total == null || total == 0) {
            return -1; // Indeterminate
        }
        // Multiplies before dividing so integer division keeps precision; 1 of 3 gives 100 / 3 =
        // 33, truncated rather than rounded, and progress past the total gives more than 100.
        return (int) ((progress * 100) / total);
    }
    
    /**
     * Check if progress has reached the known total
     */
    public boolean isComplete() {
        // An unknown total is never complete, whatever the progress; with a total of 0, any
        // progress of 0 or more counts as complete while getPercentage still returns -1.
        return total != null && progress >= total;
    }
    
    /**
     * Check if progress is indeterminate (unknown total)
     */
    public boolean isIndeterminate() {
        return total == null;
    }
    
    @Override
    public String toString() {
        if (total != null) {
            return "Progress{" + progress + "/" + total + " (" + getPercentage() + "%)}";
        } else {
            return "Progress{" + progress + " (indeterminate)}";
        }
    }
}
