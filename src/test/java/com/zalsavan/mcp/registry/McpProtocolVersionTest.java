/*
 * Checks McpProtocolVersion.negotiate: a supported requested version is echoed back unchanged,
 * while an unknown version or a null request falls back to McpProtocolVersion.CURRENT.
 */
package com.zalsavan.mcp.registry;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class McpProtocolVersionTest {

    @Test
    void negotiateKeepsASupportedVersionAndElseAnswersTheCurrentOne() {
        assertEquals("2024-11-05", McpProtocolVersion.negotiate("2024-11-05"));
        assertEquals(McpProtocolVersion.CURRENT, McpProtocolVersion.negotiate("1999-01-01"));
        assertEquals(McpProtocolVersion.CURRENT, McpProtocolVersion.negotiate(null));
    }
}
