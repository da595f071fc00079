/*
 * Pins down ResourceTemplate.matches. Each {placeholder} in a template matches one or more
 * characters other than a slash. Every other character, including the scheme and dots, must match
 * literally.
 */
package com.zalsavan.mcp.model;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ResourceTemplateTest {

    @Test
    void placeholdersStandForOneOrMoreCharactersOtherThanSlash() {
        ResourceTemplate docs = new ResourceTemplate("docs://{name}", "docs", null, "text/plain");
        ResourceTemplate versioned = new ResourceTemplate("repo://{owner}/{repo}.md", "repo", null, null);

        assertTrue(docs.matches("docs://readme"));
        assertFalse(docs.matches("docs://a/b"));
        assertFalse(docs.matches("notes://readme"));
        // An empty value fails, so a placeholder needs at least one character.
        assertFalse(docs.matches("docs://"));
        assertTrue(versioned.matches("repo://me/tool.md"));
        assertFalse(versioned.matches("repo://me/toolxmd"), "literal dots are not wildcards");
    }
}
