package com.eltenix.analytics.internal.modues.analytics

/**
 * Passes the current level to [callback] through [AnalyticsBackend.getCurrentLevel],
 * or 0 when the service is not set.
 */
internal class GetCurrentLevelTask(
    private val owner: AnalyticsFacade,
    private val callback: (Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        val service = owner.service
        if (service == null) {
            // Fallback value while the service is not set.
            callback(0)
            // The callback receives the fallback before the not-initialized report, so callers get
            // an answer even without a service.
            owner.reportNotInitialized("getCurrentLevel")
        } else {
            service.getCurrentLevel(callback)
        }
    }
}
