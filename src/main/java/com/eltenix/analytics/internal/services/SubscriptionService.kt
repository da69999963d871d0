package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.domain.events.correncyPayment.RestoreMark
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * The project's restore mark (subscriptions.alreadySendRestoreEvent): the subscription history is
 * sent once, until the backend config asks for a reset.
 */
internal class SubscriptionService(private val factory: ServicesFactory) {

    /**
     * True while the restored history has not been sent.
     */
    val isNeedRestoreHistory: Boolean
        get() = !mark().alreadySendRestoreEvent

    fun markAsSendRestoredHistory() = setMark(true)

    /**
     * True when this config turns "resetRestoreHistory" on while the stored config (read before
     * the new one is applied) has it off, so one raise of the flag resets the mark once.
     */
    fun isHistoryNeedReset(config: ConfigEntry): Boolean {
        return config.resetRestoreHistory && !factory.projectService.configFlag(RESET_KEY, false)
    }

    fun resetHistoryMark() {
        setMark(false)
        Logger.debug("The restore history mark is reset")
    }

    private fun setMark(sent: Boolean) {
        val mark = mark()
        if (mark.alreadySendRestoreEvent == sent) return
        mark.alreadySendRestoreEvent = sent
        factory.dao.update(TABLE, mark)
    }

    /**
     * The project's row, created unmarked on first use.
     */
    @Synchronized
    private fun mark(): RestoreMark {
        val projectId = factory.projectService.projectId
        return factory.dao.select(TABLE, listOf(EventParam("projectId", SqlValue.Long(projectId)))) {
            RestoreMark(0L, projectId, false)
        }.firstOrNull() ?: RestoreMark(0L, projectId, false).also { factory.dao.insert(TABLE, it) }
    }

    private companion object {
        const val TABLE = "subscriptions"
        const val RESET_KEY = "resetRestoreHistory"
    }
}
