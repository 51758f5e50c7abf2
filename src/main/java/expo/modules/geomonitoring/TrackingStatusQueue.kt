/*
 * Keeps the newest status observation waiting to be sent and decides when a send may start. update
 * stores observations, begin hands out one in-flight Request at a time, and complete either clears
 * the pending observation or applies exponential backoff. A revision counter, raised by update and
 * suspend, lets complete tell whether the sent observation is still the newest. No field is
 * guarded by a lock.
 */
package expo.modules.geomonitoring

import kotlin.math.min

class TrackingStatusQueue {
    data class Observation(
        val settings: TrackingSettings,
        val appliedConfigVersion: Int,
        val authorized: Boolean,
        val collecting: Boolean,
        val observedAt: String,
        val remoteControlEnabled: Boolean = false,
    )

    data class Request(
        val observation: Observation,
        val status: TrackingStatus,
        val revision: Long,
    )

    private var latest: Observation? = null
    private var lastObservation: Observation? = null
    private var lastRequestedAt = 0L
    private var inFlight: Request? = null
    private var nextAttemptAt = 0L
    private var failureCount = 0
    private var revision = 0L

    fun update(observation: Observation, now: Long): Boolean {
        val previous = lastObservation
        // Skip an observation that matches the last accepted one except for observedAt, unless 60
        // s have passed since that one was accepted.
        if (
            previous != null &&
                previous.copy(observedAt = observation.observedAt) == observation &&
                now - lastRequestedAt < minimumRefreshMillis
        ) return false
        lastObservation = observation
        lastRequestedAt = now
        // New settings start without backoff left over from earlier failures.
        if (latest?.settings != observation.settings) {
            nextAttemptAt = 0
            failureCount = 0
        }
        latest = observation
        revision += 1
        return true
    }

    fun suspend() {
        lastObservation = null
        latest = null
        revision += 1
    }

    fun networkRestored() {
        lastObservation = null
        nextAttemptAt = 0
        failureCount = 0
    }

    /**
     * Null means there is nothing to send or a request is already running; 0 means begin may start
     * now.
     */
    fun delayMillis(now: Long) =
        if (latest == null || inFlight != null) null else (nextAttemptAt - now).coerceAtLeast(0)

    fun begin(now: Long, nextSequence: (TrackingSettings) -> Long): Request? {
        if (delayMillis(now) != 0L) return null
        val observation = latest ?: return null
        val request =
            Request(
                observation,
                TrackingStatus(
                    sequence = nextSequence(observation.settings),
                    appliedConfigVersion = observation.appliedConfigVersion,
                    authorized = observation.authorized,
                    collecting = observation.collecting,
                    observedAt = observation.observedAt,
                    remoteControlEnabled = observation.remoteControlEnabled,
                ),
                revision,
            )
        inFlight = request
        return request
    }

    fun complete(request: Request, succeeded: Boolean, now: Long) {
        // The identity check ignores completions for a request that is no longer in flight.
        if (inFlight !== request) return
        inFlight = null
        if (!succeeded) {
            // If the settings changed during the send, the failure does not delay the new
            // settings.
            if (latest?.settings == request.observation.settings) failed(now)
            else {
                failureCount = 0
                nextAttemptAt = 0
            }
            return
        }
        failureCount = 0
        nextAttemptAt = 0
        // Keep latest when update ran after begin, so the newer state is still sent.
        if (request.revision == revision) latest = null
    }

    fun failed(now: Long) {
        failureCount = min(failureCount + 1, failureExponentCap)
        // Delays grow 60 s, 120 s, 240 s, then min(300 s, 480 s) = 300 s; the count stops at 4, so
        // later failures stay at 300 s.
        nextAttemptAt = now + min(maximumRetryMillis, (1L shl (failureCount - 1)) * initialRetryMillis)
    }

    companion object {
        private const val minimumRefreshMillis = 60_000L
        private const val initialRetryMillis = 60_000L
        private const val maximumRetryMillis = 300_000L
        private const val failureExponentCap = 4
    }
}
