/*
 * Describes a URI template with brace placeholders as a Jackson-bound bean and tests concrete URIs
 * against it. On each call, matches turns the template into a regular expression. Literal
 * stretches are quoted so that characters such as dots or question marks match themselves, and
 * each placeholder becomes a run of one or more non-slash characters. Nothing is cached, so a
 * template changed through its setter takes effect on the next call.
 */
package com.zalsavan.mcp.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resource template as listed by {@code resources/templates/list}, e.g. {@code docs://{name}}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ResourceTemplate {

    /**
     * Matches an opening brace, any characters other than a closing brace, then the closing brace.
     * An empty {} also matches and acts like a named placeholder.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{[^}]*}");

    @JsonProperty("uriTemplate")
    private String uriTemplate;

    @JsonProperty("name")
    private String name;

    @JsonProperty("description")
    private String description;

    @JsonProperty("mimeType")
    private String mimeType;

    public ResourceTemplate() {
    }

    public ResourceTemplate(String uriTemplate, String name, String description, String mimeType) {
        this.uriTemplate = uriTemplate;
        this.name = name;
        this.description = description;
        this.mimeType = mimeType;
    }

    /**
     * Check whether a URI fits this template: the literal parts must match exactly and each
     * {@code {name}} stands for one or more characters other than {@code /}
     */
    public boolean matches(String uri) {
        // Either value being null makes the test fail instead of throwing.
        if (uriTemplate == null || uri == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        Matcher matcher = PLACEHOLDER.matcher(uriTemplate);
        int literalStart = 0;
        while (matcher.find()) {
            // Quotes the literal text between the previous placeholder and this one, so regex
            // metacharacters in the template are not interpreted.
            regex.append(Pattern.quote(uriTemplate.substring(literalStart, matcher.start())));
            regex.append("[^/]+");
            literalStart = matcher.end();
        }
        // Appends the trailing literal. A template with no placeholders becomes one quoted
        // literal, so only an exactly equal URI matches.
        regex.append(Pattern.quote(uriTemplate.substring(literalStart)));
        return uri.matches(regex.toString());
    }

    public String getUriTemplate() {
        return uriTemplate;
    }

    public void setUriTemplate(String uriTemplate) {
        this.uriTemplate = uriTemplate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
