package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.ConfigErr
import com.eltenix.analytics.internal.backend.ConfigNoConnection
import com.eltenix.analytics.internal.backend.repository.BackendMessage
import com.eltenix.analytics.internal.backend.repository.BackendSummaryData
import com.eltenix.analytics.internal.backend.repository.EltenixIds
import com.eltenix.analytics.internal.backend.repository.UserDataRetry
import com.eltenix.analytics.internal.backend.repository.UserSummary
import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import org.json.JSONObject
import java.util.Timer
import kotlin.concurrent.schedule

/**
 * Fetches the analytics config and identifies the user, synchronously through the backend. The
 * results go to the slots Core sets; the backend ids are kept in deviceIdentifiers.
 */
internal class AnalyticsConfigService(private val factory: ServicesFactory) {

    /**
     * Gets each config received (ConfigReceivedHandler).
     */
    var onConfigReceived: ((ConfigEntry) -> Unit)? = null

    /**
     * Gets the user summary of each identification (UserDataHandler).
     */
    var onUserData: ((UserSummary) -> Unit)? = null

    @Volatile
    private var onIdentifiersUpdate: ((Long) -> Unit)? = null

    @Volatile
    private var retryPending = false

    private val retryTimer by lazy { Timer("EltenixIdentificationRetry", true) }

    fun setOnIdentifiersUpdate(callback: ((Long) -> Unit)?) {
        onIdentifiersUpdate = callback
    }

    fun receiveAnalyticsConfig() {
        when (val config = factory.backend.fetchConfig(factory.appId, message())) {
            is ConfigEntry -> {
                Logger.debug("Analytics config received: ${config.configuration}")
                val listener = onConfigReceived
                if (listener != null) listener(config) else Logger.debug("No listener for the analytics config")
            }
            ConfigNoConnection -> Logger.warning("The analytics config could not be fetched: no connection")
            ConfigErr -> Logger.error("The analytics config answer is not valid")
        }
    }

    /**
     * Identifies the user (skipped while tracking is off). The ids answered are stored (an absent
     * one keeps the stored value), the callback gets the eltenixId and onUserData the summary. A
     * retryAfter answer (seconds) repeats the request once that time has passed.
     */
    fun receiveUserBackendIds() {
        if (!factory.projectService.trackingAvailable) {
            Logger.debug("Tracking is disabled, the user is not identified")
            return
        }
        when (val result = factory.backend.identify(factory.appId, message())) {
            is BackendSummaryData -> {
                val stored = factory.projectService.eltenixIds
                val answered = result.userIdentifications
                val ids = EltenixIds(
                    answered.eltenixId ?: stored.eltenixId,
                    answered.crossPlatformEltenixId ?: stored.crossPlatformEltenixId,
                    answered.eltenixIdTimestamp ?: stored.eltenixIdTimestamp
                )
                factory.projectService.setEltenixIds(ids)
                Logger.debug("User identified:\n$ids")
                ids.eltenixId?.let { onIdentifiersUpdate?.invoke(it) }
                onUserData?.invoke(result.userData)
            }
            is UserDataRetry -> scheduleRetry(result.retryAfter)
            else -> Logger.warning("The user could not be identified: $result")
        }
    }

    /**
     * Clears the stored backend ids.
     */
    fun resetUserBackendIds() {
        factory.projectService.setEltenixIds(EltenixIds())
    }

    private fun scheduleRetry(retryAfterSeconds: Long) {
        if (retryPending) return
        retryPending = true
        val delayMs = retryAfterSeconds.coerceIn(MIN_RETRY_SECONDS, MAX_RETRY_SECONDS) * 1000
        Logger.debug("The identification is repeated in ${delayMs / 1000} s")
        retryTimer.schedule(delayMs) {
            QueueManager.runIncoming {
                retryPending = false
                receiveUserBackendIds()
            }
        }
    }

    /**
     * The ids travel as headers; the body names the SDK and the app.
     */
    private fun message(): BackendMessage {
        val app = factory.gateway.applicationData
        val body = JSONObject().apply {
            put("platform", "android")
            put("sdkVersion", app.sdkVersion)
            put("sdkCodeVersion", app.sdkCodeVersion)
            put("appVersion", app.appVersion)
            put("bundle", app.bundle)
        }
        return BackendMessage(body.toString(), factory.projectService.identifiers)
    }

    private companion object {
        const val MIN_RETRY_SECONDS = 1L
        const val MAX_RETRY_SECONDS = 3600L
    }
}
