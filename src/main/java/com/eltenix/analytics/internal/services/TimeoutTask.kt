package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.queue.QueueManager
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * A one-shot timeout of holdUpTime seconds, read when launched. The block runs once on the
 * incoming queue unless stopTask comes first; the expiry itself happens on the queue, so queued
 * handlers see isTimeoutValid change in queue order.
 */
internal class TimeoutTask(private val readHoldUpTime: () -> Double) {

    private val lock = Any()
    private var launch: Any? = null
    private var future: ScheduledFuture<*>? = null

    /**
     * Seconds, read live from its setting.
     */
    val holdUpTime: Double
        get() = readHoldUpTime()

    /**
     * True while launched, not stopped and not expired.
     */
    val isTimeoutValid: Boolean
        get() = synchronized(lock) { launch != null }

    /**
     * Starts the timeout, replacing one still pending.
     */
    fun launchTask(onTimeout: () -> Unit) {
        val seconds = holdUpTime.takeIf { it > 0.0 } ?: 0.0
        val delayMs = (seconds * 1000).toLong()
        synchronized(lock) {
            future?.cancel(false)
            val current = Any()
            launch = current
            future = scheduler.schedule(Runnable {
                QueueManager.runIncoming {
                    if (expire(current)) {
                        onTimeout()
                    }
                }
            }, delayMs, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Cancels a pending timeout; safe when nothing runs.
     */
    fun stopTask() {
        synchronized(lock) {
            future?.cancel(false)
            future = null
            launch = null
        }
    }

    /**
     * Ends the given launch if it is still the current one.
     */
    private fun expire(current: Any): Boolean = synchronized(lock) {
        if (launch === current) {
            launch = null
            future = null
            true
        } else {
            false
        }
    }

    private companion object {
        val scheduler = Executors.newSingleThreadScheduledExecutor {
            Thread(it, "eltenix-timeouts").apply { isDaemon = true }
        }
    }
}
