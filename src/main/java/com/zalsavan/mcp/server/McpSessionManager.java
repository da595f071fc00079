/*
 * Keeps the live MCP sessions, caps how many may exist at once, and expires idle ones. Every
 * insertion first takes a permit from a semaphore, and every removal goes through removeSession,
 * which returns that permit. So the permit count and the map size move together even under
 * concurrent creation, lookup, termination and the periodic sweep. Expiry is enforced in three
 * places: lazily in getSession, by the scheduled sweep, and by a forced sweep when a create finds
 * no free permit.
 */
package com.zalsavan.mcp.server;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages MCP session lifecycle including creation, retrieval, expiration,
 * cleanup, and broadcast notifications to all active sessions.
 *
 * <p>Sessions are stored in a {@link ConcurrentHashMap} keyed by session ID.
 * A background scheduled executor periodically removes sessions that have
 * exceeded their TTL (specified at construction time).</p>
 */
public class McpSessionManager {

    private static final Logger logger = LoggerFactory.getLogger(McpSessionManager.class);

    /**
     * Keyed by the random UUID string assigned in tryCreateSession.
     */
    private final ConcurrentHashMap<String, McpSession> sessions = new ConcurrentHashMap<>();
    private final Duration sessionTtl;
    private final int maxSessions;
    /**
     * One permit per live session: acquired only in tryCreateSession and released only in
     * removeSession.
     */
    private final Semaphore slots;
    private final ScheduledExecutorService cleanupExecutor;

    /**
     * Creates a new session manager with the specified time-to-live and no
     * practical session quota.
     *
     * @param sessionTtl maximum idle duration before a session is expired
     */
    public McpSessionManager(Duration sessionTtl) {
        // Integer.MAX_VALUE permits makes the quota unreachable in practice.
        this(sessionTtl, Integer.MAX_VALUE);
    }

    /**
     * Creates a new session manager with an idle TTL and a hard quota on live
     * sessions. A slot is held from reservation until the session is removed,
     * so concurrent callers cannot exceed the configured number.
     *
     * @param sessionTtl maximum idle duration before a session is expired
     * @param maxSessions maximum concurrent live sessions; must be at least one
     */
    McpSessionManager(Duration sessionTtl, int maxSessions) {
        // A semaphore with zero permits could never create a session.
        if (maxSessions < 1) {
            throw new IllegalArgumentException("maxSessions must be at least 1: " + maxSessions);
        }
        this.sessionTtl = sessionTtl;
        this.maxSessions = maxSessions;
        this.slots = new Semaphore(maxSessions);

        // Daemon thread, so a forgotten shutdown does not keep the JVM alive.
        this.cleanupExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "McpSession-Cleanup");
            t.setDaemon(true);
            return t;
        });

        // A third of the TTL, floored at 10 seconds: a 1800 s TTL sweeps every 600 s, while a 15 s
        // TTL gives 5 and is raised to 10. toSeconds truncates, so sub-second TTLs also use 10.
        long cleanupIntervalSeconds = Math.max(sessionTtl.toSeconds() / 3, 10);
        cleanupExecutor.scheduleAtFixedRate(
            this::cleanupExpiredSessions,
            cleanupIntervalSeconds,
            cleanupIntervalSeconds,
            TimeUnit.SECONDS
        );
    }

    /**
     * Creates a new session with a random UUID and registers it.
     *
     * @param requestHandler the request handler bound to this session
     * @return the newly created session
     * @throws IllegalStateException when the session limit has been reached
     */
    public McpSession createSession(McpRequestHandler requestHandler) {
        return tryCreateSession(requestHandler)
            .orElseThrow(() -> new IllegalStateException("Session limit reached: " + maxSessions));
    }

    /**
     * Atomically reserves capacity and creates a session only when the limit has
     * not been reached. Expired sessions are reclaimed before rejecting.
     */
    Optional<McpSession> tryCreateSession(McpRequestHandler requestHandler) {
        // Non-blocking. When no permit is free, one sweep may return permits held by expired
        // sessions, then a single retry decides; the caller never waits.
        if (!slots.tryAcquire()) {
            cleanupExpiredSessions();
            if (!slots.tryAcquire()) {
                logger.debug("Session limit {} reached; no session created", maxSessions);
                return Optional.empty();
            }
        }
        // The permit is already held here, so this insertion cannot push the live count past
        // maxSessions.
        String sessionId = UUID.randomUUID().toString();
        McpSession session = new McpSession(sessionId, requestHandler);
        sessions.put(sessionId, session);
        logger.debug("Created session: {}", sessionId);
        return Optional.of(session);
    }

    /**
     * Returns the session with the given ID, or {@code null} if not found or expired.
     * Expired sessions are lazily removed upon access.
     *
     * @param id the session identifier
     * @return the session, or {@code null}
     */
    public McpSession getSession(String id) {
        if (id == null) {
            return null;
        }
        McpSession session = sessions.get(id);
        if (session == null) {
            return null;
        }
        // Expired sessions found here are removed, which also frees their slot and closes their SSE
        // stream.
        if (session.isExpired(sessionTtl)) {
            terminateSession(id);
            logger.debug("Session expired and removed: {}", id);
            return null;
        }
        // A successful lookup refreshes the idle timer, so every access extends the session's
        // life.
        session.touch();
        return session;
    }

    /**
     * Removes the session with the given ID, closing its SSE stream if present.
     *
     * @param id the session identifier
     * @return {@code true} if the session was found and removed
     */
    public boolean terminateSession(String id) {
        // Only the caller whose remove actually took the entry gets a session back, so a racing
        // sweep and terminate cannot both close the stream or free the slot twice.
        McpSession session = removeSession(id);
        if (session != null) {
            closeSseStream(session);
            logger.debug("Terminated session: {}", id);
            return true;
        }
        return false;
    }

    /**
     * Returns the number of currently active sessions.
     *
     * @return session count
     */
    public int getSessionCount() {
        // Counts entries still in the map, including expired ones that no sweep or lookup has
        // removed yet.
        return sessions.size();
    }

    int getMaxSessions() {
        return maxSessions;
    }

    /**
     * Enqueues a notification to all active (non-expired) sessions.
     *
     * @param notification the JSON-RPC notification string
     */
    public void broadcast(String notification) {
        // Expired sessions are skipped but left in the map; removing them is left to the sweep and
        // to getSession.
        for (McpSession session : sessions.values()) {
            if (!session.isExpired(sessionTtl)) {
                session.enqueueNotification(notification);
            }
        }
    }

    /**
     * Shuts down the background cleanup executor, terminates all sessions,
     * and cleans up resources.
     */
    public void shutdown() {
        // The sweeper is stopped first, so once termination succeeds no scheduled sweep runs while
        // sessions are torn down below.
        cleanupExecutor.shutdown();
        try {
            if (!cleanupExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                cleanupExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            cleanupExecutor.shutdownNow();
        }
        // ConcurrentHashMap iteration tolerates removal during the loop; a null return means
        // another thread removed that session first.
        for (String id : sessions.keySet()) {
            McpSession session = removeSession(id);
            if (session != null) {
                closeSseStream(session);
            }
        }
        logger.info("McpSessionManager shut down, all sessions terminated");
    }

    private void cleanupExpiredSessions() {
        int removed = 0;
        for (Map.Entry<String, McpSession> entry : sessions.entrySet()) {
            // The expiry check and the removal are separate steps; removeSession's null result
            // guards against the entry having gone in between.
            if (entry.getValue().isExpired(sessionTtl)) {
                McpSession session = removeSession(entry.getKey());
                if (session != null) {
                    closeSseStream(session);
                    removed++;
                }
            }
        }
        if (removed > 0) {
            logger.debug("Cleaned up {} expired sessions, {} remaining", removed, sessions.size());
        }
    }

    /**
     * The permit is released only when remove returned a session, so each session gives back
     * exactly one permit even if removal is attempted twice.
     */
    private McpSession removeSession(String id) {
        McpSession session = sessions.remove(id);
        if (session != null) {
            slots.release();
        }
        return session;
    }

    /**
     * Close failures are logged at trace only. The stream reference is cleared either way, so
     * nothing later writes to a closed stream through this session.
     */
    private void closeSseStream(McpSession session) {
        OutputStream stream = session.getActiveSseStream();
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                logger.trace("Error closing SSE stream for session {}", session.getSessionId(), e);
            }
            session.setActiveSseStream(null);
        }
    }
}
