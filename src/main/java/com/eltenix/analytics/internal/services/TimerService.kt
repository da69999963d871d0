package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.logger.Logger
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Three repeating timers on one daemon thread. Each tick only calls its slot, which Core sets to
 * an action that queues the real work; a null slot ignores the tick.
 */
@Suppress("UNUSED_PARAMETER")
internal class TimerService(factory: ServicesFactory) {

    var onCurrencyAccrualTick: (() -> Unit)? = null
    var onAliveTick: (() -> Unit)? = null
    var onRequestTick: (() -> Unit)? = null

    private val executor: ScheduledExecutorService by lazy {
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "EltenixTimers").apply { isDaemon = true }
        }
    }

    private var currencyAccrualTimer: ScheduledFuture<*>? = null
    private var aliveTimer: ScheduledFuture<*>? = null
    private var requestTimer: ScheduledFuture<*>? = null

    /**
     * Starts the timers that are not running yet.
     */
    @Synchronized
    fun startTimers() {
        if (currencyAccrualTimer == null) currencyAccrualTimer = schedule(CURRENCY_ACCRUAL_PERIOD_MS) { onCurrencyAccrualTick }
        if (aliveTimer == null) aliveTimer = schedule(ALIVE_PERIOD_MS) { onAliveTick }
        if (requestTimer == null) requestTimer = schedule(REQUEST_PERIOD_MS) { onRequestTick }
    }

    @Synchronized
    fun stopTimers() {
        listOf(currencyAccrualTimer, aliveTimer, requestTimer).forEach { it?.cancel(false) }
        currencyAccrualTimer = null
        aliveTimer = null
        requestTimer = null
    }

    /**
     * Restarts the running timers from a full period; stopped timers stay stopped.
     */
    @Synchronized
    fun resetTimers() {
        if (currencyAccrualTimer != null) {
            currencyAccrualTimer?.cancel(false)
            currencyAccrualTimer = schedule(CURRENCY_ACCRUAL_PERIOD_MS) { onCurrencyAccrualTick }
        }
        resetAliveTimer()
        resetRequestTimer()
    }

    @Synchronized
    fun resetRequestTimer() {
        if (requestTimer == null) return
        requestTimer?.cancel(false)
        requestTimer = schedule(REQUEST_PERIOD_MS) { onRequestTick }
    }

    @Synchronized
    fun resetAliveTimer() {
        if (aliveTimer == null) return
        aliveTimer?.cancel(false)
        aliveTimer = schedule(ALIVE_PERIOD_MS) { onAliveTick }
    }

    /**
     * The slot is read at each tick, so a slot set after the start is still called. A throwing
     * slot is logged; it would otherwise cancel the timer.
     */
    private fun schedule(periodMs: Long, slot: () -> (() -> Unit)?): ScheduledFuture<*> =
        executor.scheduleAtFixedRate({
            try {
                slot()?.invoke()
            } catch (e: Exception) {
                Logger.error("Timer tick failed", e)
            }
        }, periodMs, periodMs, TimeUnit.MILLISECONDS)

    companion object {
        const val CURRENCY_ACCRUAL_PERIOD_MS = 60_000L
        /**
         * Shorter than the request period: each request tick restarts the alive timer
         * (ResetTimersAction), so a longer alive period would never fire.
         */
        const val ALIVE_PERIOD_MS = 60_000L
        const val REQUEST_PERIOD_MS = 300_000L
    }
}
