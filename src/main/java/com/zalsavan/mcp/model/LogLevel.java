package com.zalsavan.mcp.model;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;

/**
 * Log levels with numeric severity (lower is more severe)
 */
public enum LogLevel {
    EMERGENCY("emergency", 0),
    ALERT("alert", 1),
    CRITICAL("critical", 2),
    ERROR("error", 3),
    WARNING("warning", 4),
    NOTICE("notice", 5),
    INFO("info", 6),
    DEBUG("debug", 7);
    
    private final String value;
    private final int severity;
    
    LogLevel(String value, int severity) {
        this.value = value;
        this.severity = severity;
    }
    
    @JsonValue
    public String getValue() {
        return value;
    }
    
    public int getSeverity() {
        return severity;
    }
    
    /**
     * Check if this level should be logged given a minimum level
     */
    public boolean shouldLog(LogLevel minLevel) {
        return this.severity <= minLevel.severity;
    }
    
    /**
     * Get log level from string
     */
    public static LogLevel fromString(String value) {
        if (value == null) {
            return INFO;
        }
        
        for (LogLevel level : values()) {
            if (level.value.equalsIgnoreCase(value)) {
                return level;
            }
        }
        
        // Try enum name directly
        try {
            return LogLevel.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return INFO; // Default
        }
    }
    
    @Override
    public String toString() {
        return value;
    }
}
