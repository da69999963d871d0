package com.eltenix.analytics.internal.queue

import java.util.concurrent.Executors

/**
 * Runs every state change of the SDK in order, on one background thread.
 */
internal object QueueManager {
    private val incoming = Executors.newSingleThreadExecutor { Thread(it, "eltenix-incoming").apply { isDaemon = true } }

    fun runIncoming(task: () -> Unit) {
        incoming.execute(task)
    }
}
