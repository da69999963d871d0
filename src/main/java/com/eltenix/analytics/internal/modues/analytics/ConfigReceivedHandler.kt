/*
 * Adapts a config callback by posting an ApplyConfigAction for each received ConfigEntry through
 * QueueManager.runIncoming.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.queue.QueueManager

internal class ConfigReceivedHandler(
    private val module: EventsTracker
) : (ConfigEntry) -> Unit {
    override fun invoke(config: ConfigEntry) {
        QueueManager.runIncoming(ApplyConfigAction(module, config))
    }
}
