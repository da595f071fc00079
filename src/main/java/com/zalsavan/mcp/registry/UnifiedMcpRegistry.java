/*
 * Combines several McpRegistrySource clients behind one search and lookup API with a time-limited
 * in-memory cache. search asks every source in turn, drops entries that McpProtocolVersion
 * rejects, collapses duplicates by case-insensitive name using SOURCE_PRIORITY, sorts the rest and
 * caches the list. getServer instead asks sources from highest to lowest priority and stops at the
 * first compatible hit. Both share one cache map, whose keys carry a "search:" or "server:" prefix
 * so the two kinds never collide. A source that fails with IOException is logged and skipped, and
 * adding or removing sources does not clear the cache.
 */
package com.zalsavan.mcp.registry;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unified MCP registry that aggregates multiple sources with priority-based deduplication.
 * Cache TTL configurable, default 10 minutes.
 * Thread-safe via ConcurrentHashMap and CopyOnWriteArrayList.
 *
 * <p>Source priority: official > camel > smithery > mcpservers.org.
 * Search results are deduplicated by server name, keeping the entry from the highest-priority source.
 *
 * @see McpRegistrySource
 * @see McpServerEntry
 */
public class UnifiedMcpRegistry {

    private static final Logger logger = LoggerFactory.getLogger(UnifiedMcpRegistry.class);

    /**
     * Used when the constructor receives a null TTL, and by the no-argument constructor.
     */
    private static final Duration DEFAULT_CACHE_TTL = Duration.ofMinutes(10);

    /**
     * Source priority mapping. Higher = preferred when deduplicating.
     */
    private static final Map<String, Integer> SOURCE_PRIORITY = Map.of(
            "official", 4,
            "camel", 3,
            "smithery", 2,
            "mcpservers.org", 1
    );

    // Thread-safe collections
    private final CopyOnWriteArrayList<McpRegistrySource> sources;
    /**
     * Keys are prefix plus lowercased text; values hold the result list and the time it was
     * stored.
     */
    private final ConcurrentHashMap<String, CacheEntry> cache;
    private final Duration cacheTtl;

    // ── Constructor ─────────────────────────────────────────────────────────

    public UnifiedMcpRegistry() {
        // The order given here is the order search queries sources. When two sources share a
        // priority, it also decides which entry dedup keeps first.
        this(List.of(
                new OfficialRegistryClient(),
                new CamelMcpHubClient(),
                new SmitheryClient(),
                new McpServersOrgClient()
        ), DEFAULT_CACHE_TTL);
    }

    public UnifiedMcpRegistry(List<McpRegistrySource> sources, Duration cacheTtl) {
        // The given list is copied, so later changes to the caller's list do not affect the
        // registry; null means no sources, and then search and getServer return nothing.
        this.sources = new CopyOnWriteArrayList<>(sources != null ? sources : List.of());
        this.cache = new ConcurrentHashMap<>();
        this.cacheTtl = cacheTtl != null ? cacheTtl : DEFAULT_CACHE_TTL;
    }

    // ── Public API ──────────────────────────────────────────────────────────

    /**
     * Searches all registered sources and returns deduplicated, priority-sorted results.
     *
     * @param query search query
     * @return deduplicated list of server entries
     */
    public List<McpServerEntry> search(String query) {
        // The key lowercases the query, but the original query goes to the sources, so "GitHub"
        // and "github" share one cached result from whichever ran first. A null query uses the
        // same key as "".
        String cacheKey = "search:" + (query != null ? query.toLowerCase(Locale.ROOT) : "");

        // Check cache
        CacheEntry cached = cache.get(cacheKey);
        // With the default 10-minute TTL, an entry stored at time t is served until t plus 10
        // minutes and then refetched and overwritten; expired entries otherwise stay in the map
        // until replaced or cleared.
        if (cached != null && !cached.isExpired(cacheTtl)) {
            logger.debug("Cache hit for search query: {}", query);
            // Every hit hands out its own copy, so a caller that changes it leaves the cache as it was.
            return new ArrayList<>(cached.entries());
        }

        // Query all sources
        List<McpServerEntry> allResults = new ArrayList<>();
        // Sources run one after another in registration order, so the total wait is the sum of
        // each source's time.
        for (McpRegistrySource source : sources) {
            try {
                List<McpServerEntry> results = source.search(query);
                allResults.addAll(results);
                logger.debug("Source '{}' returned {} results for query '{}'",
                        source.getSourceName(), results.size(), query);
            } catch (IOException e) {
                // Only IOException is handled here; any other exception from a source propagates
                // out of search.
                logger.warn("Source '{}' failed for search '{}': {}",
                        source.getSourceName(), query, e.getMessage());
            }
        }

        // Filter incompatible protocol versions
        List<McpServerEntry> compatible = filterByProtocolVersion(allResults);

        // Deduplicate by name, keep highest priority
        List<McpServerEntry> deduplicated = deduplicateAndSort(compatible);

        // Cache the result
        cache.put(cacheKey, new CacheEntry(List.copyOf(deduplicated), Instant.now()));
        // An empty result is cached too, so a query that found nothing returns the empty list
        // until the TTL passes.
        return deduplicated;
    }

    /**
     * Gets a server by name from the highest-priority source that has it.
     *
     * @param name server name
     * @return Optional containing the server entry, empty if not found
     */
    public Optional<McpServerEntry> getServer(String name) {
        // The key follows the same lowercase scheme as search, under its own "server:" prefix.
        String cacheKey = "server:" + (name != null ? name.toLowerCase(Locale.ROOT) : "");

        // Check cache
        CacheEntry cached = cache.get(cacheKey);
        // Only a non-empty cached list counts as a hit. This method stores only single-entry lists
        // and never caches a miss, so an unknown name queries every source each time.
        if (cached != null && !cached.isExpired(cacheTtl) && !cached.entries().isEmpty()) {
            logger.debug("Cache hit for server: {}", name);
            return Optional.of(cached.entries().getFirst());
        }

        // Query sources in priority order
        List<McpRegistrySource> sortedSources = new ArrayList<>(sources);
        // The reversed comparator puts priority 4 ("official") first, and unknown names, at
        // priority 0, go last. List.sort is stable, so equal priorities keep their registration
        // order.
        sortedSources.sort(Comparator.comparingInt((McpRegistrySource s) ->
                getSourcePriority(s.getSourceName())).reversed());

        for (McpRegistrySource source : sortedSources) {
            try {
                Optional<McpServerEntry> result = source.getServer(name);
                if (result.isPresent()) {
                    McpServerEntry entry = result.get();
                    // An incompatible hit does not end the loop; lower-priority sources are still
                    // tried, so a compatible copy there can be returned instead.
                    if (!McpProtocolVersion.isCompatible(entry.protocolVersion())) {
                        logger.warn("Server '{}' uses incompatible protocol version '{}' (supported: {}), skipping",
                                entry.name(), entry.protocolVersion(), McpProtocolVersion.supported());
                        continue;
                    }
                    // Cache it
                    cache.put(cacheKey, new CacheEntry(List.of(entry), Instant.now()));
                    return result;
                }
            } catch (IOException e) {
                logger.warn("Source '{}' failed for getServer '{}': {}",
                        source.getSourceName(), name, e.getMessage());
            }
        }
        return Optional.empty();
    }

    /**
     * Returns all registered sources.
     *
     * @return immutable list of sources
     */
    public List<McpRegistrySource> getSources() {
        // The returned list is a snapshot; later addSource or removeSource calls do not change it.
        return List.copyOf(sources);
    }

    /**
     * Clears the cache.
     */
    public void clearCache() {
        cache.clear();
        logger.debug("Cache cleared");
    }

    /**
     * Returns the current cache size.
     */
    public int getCacheSize() {
        return cache.size();
    }

    /**
     * Adds a source to the registry (thread-safe).
     */
    public void addSource(McpRegistrySource source) {
        if (source != null) {
            // A second source with an existing name is still added; both are queried, and dedup
            // keeps whichever entry came first, since their priorities tie.
            sources.add(source);
            logger.info("Added registry source: {}", source.getSourceName());
        }
    }

    /**
     * Removes a source by name (thread-safe).
     */
    public void removeSource(String sourceName) {
        // Names are compared case-sensitively, unlike getSourcePriority, and every source with a
        // matching name is removed; the log line is written even when none matched.
        sources.removeIf(s -> s.getSourceName().equals(sourceName));
        logger.info("Removed registry source: {}", sourceName);
    }

    // ── Internal ────────────────────────────────────────────────────────────

    private List<McpServerEntry> filterByProtocolVersion(List<McpServerEntry> entries) {
        List<McpServerEntry> compatible = new ArrayList<>();
        for (McpServerEntry entry : entries) {
            // Entries are kept in their input order, which the dedup step relies on for ties.
            if (McpProtocolVersion.isCompatible(entry.protocolVersion())) {
                compatible.add(entry);
            } else {
                logger.warn("Filtered server '{}' from '{}': incompatible protocol version '{}' (supported: {})",
                        entry.name(), entry.source(), entry.protocolVersion(), McpProtocolVersion.supported());
            }
        }
        // The count is derived from the size difference; e.g. 12 results with 9 compatible logs 3.
        int filtered = entries.size() - compatible.size();
        if (filtered > 0) {
            logger.info("Filtered {} servers with incompatible protocol versions", filtered);
        }
        return compatible;
    }

    /**
     * Deduplicates entries by name (case-insensitive), keeping the entry
     * from the highest-priority source.
     */
    private List<McpServerEntry> deduplicateAndSort(List<McpServerEntry> entries) {
        Map<String, McpServerEntry> uniqueByName = new LinkedHashMap<>();

        for (McpServerEntry entry : entries) {
            // Locale.ROOT keeps the key independent of the default locale, so "GitHub" and
            // "github" always collide.
            String key = entry.name().toLowerCase(Locale.ROOT);
            McpServerEntry existing = uniqueByName.get(key);
            if (existing == null) {
                uniqueByName.put(key, entry);
            } else {
                int existingPriority = getSourcePriority(existing.source());
                int newPriority = getSourcePriority(entry.source());
                // Strictly greater: on equal priority the first-seen entry stays. If "GitHub" from
                // smithery (2) is followed by "github" from official (4), the official entry
                // replaces it.
                if (newPriority > existingPriority) {
                    uniqueByName.put(key, entry);
                }
            }
        }

        // Sort by priority (highest first), then by rating (highest first)
        List<McpServerEntry> result = new ArrayList<>(uniqueByName.values());
        // Source priority orders first, then rating within it. Official entries rated 3.0 and 4.1
        // and a smithery entry rated 4.8 come out as official 4.1, official 3.0, smithery 4.8.
        result.sort(Comparator
                .comparing((McpServerEntry e) -> getSourcePriority(e.source()), Comparator.reverseOrder())
                .thenComparing(McpServerEntry::rating, Comparator.reverseOrder()));
        return result;
    }

    private int getSourcePriority(String sourceName) {
        // The lookup lowercases the name first: "Official" maps to 4, "Camel" to 3, and null or
        // unknown names to 0.
        return SOURCE_PRIORITY.getOrDefault(
                sourceName != null ? sourceName.toLowerCase(Locale.ROOT) : "", 0);
    }

    // ── Cache entry ─────────────────────────────────────────────────────────

    private record CacheEntry(List<McpServerEntry> entries, Instant timestamp) {
        boolean isExpired(Duration ttl) {
            // Expiry is strictly after the deadline, so an entry is still fresh at exactly
            // timestamp plus ttl. A zero TTL expires it at the first later instant.
            return Instant.now().isAfter(timestamp.plus(ttl));
        }
    }
}
