/*
 * Carries one log notification as a level string, a logger name and a JSON payload, built either
 * by Jackson (unknown properties ignored) or by the constructors and level shortcuts. The level is
 * kept as the lowercase text from LogLevel and parsed back only when getLogLevel is called, and
 * getMessage turns the payload back into text.
 */
package com.zalsavan.mcp.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;

/**
 * Log message notification
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LogMessage {
    
    /**
     * Held as text rather than the enum, so any level string received is kept exactly as sent.
     */
    @JsonProperty("level")
    private String level;
    
    @JsonProperty("logger")
    private String logger;
    
    @JsonProperty("data")
    private JsonNode data;
    
    public LogMessage() {
    }
    
    /**
     * level must not be null, since its value is read here; the text is wrapped in a TextNode so
     * getMessage can return it unchanged.
     */
    public LogMessage(LogLevel level, String logger, String message) {
        this.level = level.getValue();
        this.logger = logger;
        this.data = new TextNode(message);
    }
    
    public LogMessage(LogLevel level, String logger, JsonNode data) {
        this.level = level.getValue();
        this.logger = logger;
        this.data = data;
    }
    
    /**
     * Create a debug message
     */
    public static LogMessage debug(String logger, String message) {
        return new LogMessage(LogLevel.DEBUG, logger, message);
    }
    
    /**
     * Create an info message
     */
    public static LogMessage info(String logger, String message) {
        return new LogMessage(LogLevel.INFO, logger, message);
    }
    
    /**
     * Create a warning message
     */
    public static LogMessage warning(String logger, String message) {
        return new LogMessage(LogLevel.WARNING, logger, message);
    }
    
    /**
     * Create an error message
     */
    public static LogMessage error(String logger, String message) {
        return new LogMessage(LogLevel.ERROR, logger, message);
    }
    
    public String getLevel() {
        return level;
    }
    
    public void setLevel(String level) {
        this.level = level;
    }
    
    /**
     * Get level as enum
     */
    public LogLevel getLogLevel() {
        // A null or unrecognised level string, such as "verbose", falls back to INFO through
        // LogLevel.fromString.
        return LogLevel.fromString(level);
    }
    
    public String getLogger() {
        return logger;
    }
    
    public void setLogger(String logger) {
        this.logger = logger;
    }
    
    public JsonNode getData() {
        return data;
    }
    
    public void setData(JsonNode data) {
        this.data = data;
    }
    
    /**
     * Get message as string
     */
    public String getMessage() {
        if (data == null) {
            return null;
        }
        // A text payload yields its plain text, while any other node is written out as JSON, so an
        // object payload {"code":5} comes back as that JSON string rather than as an empty string.
        if (data.isTextual()) {
            return data.asText();
        }
        return data.toString();
    }
    
    @Override
    public String toString() {
        return "LogMessage{" +
                "level='" + level + '\'' +
                ", logger='" + logger + '\'' +
                ", data=" + data +
                '}';
    }
}
