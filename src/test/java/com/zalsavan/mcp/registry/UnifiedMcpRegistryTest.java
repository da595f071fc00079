/*
 * Tests UnifiedMcpRegistry, which merges results from several McpRegistrySource clients, along
 * with the four registry clients themselves. Each client is subclassed so that fetchJson records
 * the requested URL in fetched and returns a canned Answer instead of doing HTTP. This lets the
 * tests check which URLs were asked, in what order and how often. The cases cover merging,
 * deduplication, ordering and TTL caching in search, priority order in getServer, dropping
 * unsupported protocol versions, and the JSON shapes each client reads.
 */
package com.zalsavan.mcp.registry;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;

class UnifiedMcpRegistryTest {

    /** What a source's fetchJson answers for a URL. */
    interface Answer {
        /**
         * May throw IOException, which is how a failing source is modelled.
         */
        String fetch(String url) throws IOException;
    }

    /**
     * JUnit creates a new instance per test, so each test starts with an empty list.
     */
    private final List<String> fetched = new CopyOnWriteArrayList<>();

    /**
     * Positions 0 to 3 are fixed. The getServer test reverses them to show that asking order
     * follows source priority, not list position.
     */
    private List<McpRegistrySource> sources(Answer official, Answer camel, Answer smithery, Answer mcpServersOrg) {
        return List.of(
                new OfficialRegistryClient() {
                    @Override
                    protected String fetchJson(String url) throws IOException {
                        fetched.add(url);
                        return official.fetch(url);
                    }
                },
                new CamelMcpHubClient() {
                    @Override
                    protected String fetchJson(String url) throws IOException {
                        fetched.add(url);
                        return camel.fetch(url);
                    }
                },
                new SmitheryClient() {
                    @Override
                    protected String fetchJson(String url) throws IOException {
                        fetched.add(url);
                        return smithery.fetch(url);
                    }
                },
                new McpServersOrgClient() {
                    @Override
                    protected String fetchJson(String url) throws IOException {
                        fetched.add(url);
                        return mcpServersOrg.fetch(url);
                    }
                });
    }

    private static Answer fails() {
        // An Answer that always throws, standing for an unreachable source.
        return url -> {
            throw new IOException("HTTP 503 from " + url);
        };
    }

    @Test
    void searchMergesDeduplicatesByPrioritySortsAndCaches() {
        // Official answers FileSystem 3.0 and git 4.5, camel answers filesystem 5.0 and notes 2.0,
        // the third source fails, and the last answers sqlite 4.9.
        UnifiedMcpRegistry registry = new UnifiedMcpRegistry(sources(
                url -> "{\"servers\":[{\"name\":\"FileSystem\",\"rating\":3.0},{\"name\":\"git\",\"rating\":4.5}]}",
                url -> "[{\"name\":\"filesystem\",\"rating\":5.0},{\"name\":\"notes\",\"rating\":2.0}]",
                fails(),
                url -> "{\"data\":[{\"name\":\"sqlite\",\"rating\":4.9}]}"), Duration.ofMinutes(5));

        List<McpServerEntry> results = registry.search("file system");

        // The space is encoded as + in the query, and the official source is asked first.
        assertEquals("https://registry.modelcontextprotocol.io/api/servers?q=file+system", fetched.getFirst());
        // camel's filesystem is dropped as a case-insensitive duplicate of FileSystem because
        // official ranks higher, despite its 5.0 rating, and the failing source adds nothing. The
        // order then matches source priority first and rating second, highest first: git 4.5 and
        // FileSystem 3.0, then notes, then sqlite 4.9.
        assertEquals(List.of("git", "FileSystem", "notes", "sqlite"), results.stream().map(McpServerEntry::name).toList());
        assertEquals(List.of("official", "official", "camel", "mcpservers.org"),
                results.stream().map(McpServerEntry::source).toList());
        // One fetch per source, the failing one included.
        assertEquals(4, fetched.size());
        // A query differing only in case is served from the cache, so the cache key ignores case.
        assertEquals(results, registry.search("File System"));
        assertEquals(4, fetched.size(), "a second search within the TTL asks no source");
    }

    @Test
    void getServerAsksTheHighestPrioritySourceFirstAndStopsAtAHit() {
        List<McpRegistrySource> all = sources(fails(),
                url -> "{\"server\":{\"name\":\"notes\",\"rating\":4}}", fails(), fails());
        UnifiedMcpRegistry registry = new UnifiedMcpRegistry(
                List.of(all.get(3), all.get(2), all.get(1), all.get(0)), Duration.ofMinutes(5));

        Optional<McpServerEntry> notes = registry.getServer("notes");

        assertEquals("camel", notes.orElseThrow().source());
        assertEquals(List.of("https://registry.modelcontextprotocol.io/api/servers/notes",
                "https://mcp.camel-ai.org/api/servers/notes"), fetched);
    }

    @Test
    void entriesWithAnUnsupportedProtocolVersionAreDropped() {
        McpRegistrySource own = new McpRegistrySource() {
            @Override
            public String getSourceName() {
                return "own";
            }

            @Override
            public List<McpServerEntry> search(String query) {
                return List.of(
                        new McpServerEntry("old", "", "1", "2023-01-01", "stdio", "old", "own", 1, Map.of()),
                        new McpServerEntry("current", "", "1", "2024-11-05", "stdio", "cur", "own", 1, Map.of()));
            }

            @Override
            public Optional<McpServerEntry> getServer(String name) {
                return Optional.empty();
            }

            @Override
            public List<McpServerEntry> listAll() {
                return search("");
            }
        };

        List<McpServerEntry> results = new UnifiedMcpRegistry(List.of(own), null).search("any");

        assertEquals(List.of("current"), results.stream().map(McpServerEntry::name).toList());
    }

    @Test
    void eachClientReadsBareArraysAndBothEnvelopesAndSkipsBadEntries() throws IOException {
        // Three body shapes: a bare array, a servers envelope and a data envelope. Each has an
        // entry with rating 9 that must be skipped, and the first also gives a rating as the
        // string 4.5, which must not cause a skip.
        List<String> answers = List.of(
                "[{\"name\":\"a\"},{\"name\":\"bad\",\"rating\":9},{\"name\":\"b\",\"rating\":\"4.5\"}]",
                "{\"servers\":[{\"name\":\"a\"},{\"name\":\"bad\",\"rating\":9},{\"name\":\"b\"}]}",
                "{\"data\":[{\"name\":\"a\"},{\"name\":\"bad\",\"rating\":9},{\"name\":\"b\"}]}");
        for (String json : answers) {
            // Every client is fed the same body, so each must read all three shapes.
            for (McpRegistrySource source : sources(url -> json, url -> json, url -> json, url -> json)) {
                List<McpServerEntry> entries = source.search("x");
                assertEquals(List.of("a", "b"), entries.stream().map(McpServerEntry::name).toList(),
                        source.getSourceName() + " " + json);
                // Each entry is tagged with the source name of the client that produced it.
                assertEquals(source.getSourceName(), entries.getFirst().source());
            }
        }
    }
}
