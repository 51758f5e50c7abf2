/*
 * Drives a TrackingStatusQueue. report feeds observations and starts drain, which either schedules
 * itself on owner for the backoff delay or begins a request. send runs on a private single-thread
 * executor, and its result is posted back to owner before drain runs again, so only one send is
 * active at a time.
 */
package expo.modules.geomonitoring

import android.os.SystemClock
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class TrackingStatusReporter(
    private val owner: ScheduledExecutorService,
    private val nextSequence: (TrackingSettings) -> Long,
    private val send: (TrackingSettings, TrackingStatus) -> Unit,
) {
    private val network = Executors.newSingleThreadExecutor()
    private val queue = TrackingStatusQueue()
    private var retry: ScheduledFuture<*>? = null

    fun report(observation: TrackingStatusQueue.Observation) {
        if (queue.update(observation, SystemClock.elapsedRealtime())) drain()
    }

    fun suspend() {
        queue.suspend()
        retry?.cancel(false)
        retry = null
    }

    fun networkRestored() = queue.networkRestored()

    private fun drain() {
        // Drop any earlier timer so that at most one retry is pending.
        retry?.cancel(false)
        retry = null
        val now = SystemClock.elapsedRealtime()
        val delay = queue.delayMillis(now) ?: return
        if (delay > 0) {
            retry = owner.schedule(::drain, delay, TimeUnit.MILLISECONDS)
            return
        }
        val request =
            try {
                queue.begin(now, nextSequence)
            } catch (_: Exception) {
                queue.failed(now)
                drain()
                return
            } ?: return
        network.execute {
            // An exception thrown by send counts as a failed attempt.
            val succeeded = runCatching { send(request.observation.settings, request.status) }.isSuccess
            owner.execute {
                queue.complete(request, succeeded, SystemClock.elapsedRealtime())
                drain()
            }
        }
    }
}
