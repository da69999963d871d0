package com.eltenix.analytics.internal.modues.analytics

/**
 * Passes the device id to [callback] through [AnalyticsBackend.getDeviceId],
 * or an empty string when the service is not set.
 */
internal class GetDeviceIdTask(
    private val owner: AnalyticsFacade,
    private val callback: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        val service = owner.service
        if (service == null) {
            // Fallback value while the service is not set.
            callback("")
            // Without a service the caller still receives an answer, before the not-initialized
            // report is made.
            owner.reportNotInitialized("getDeviceId")
        } else {
            service.getDeviceId(callback)
        }
    }
}
