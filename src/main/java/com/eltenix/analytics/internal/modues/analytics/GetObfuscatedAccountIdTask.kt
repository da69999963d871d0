package com.eltenix.analytics.internal.modues.analytics

/**
 * Passes the obfuscated account id to [callback] through [AnalyticsBackend.getObfuscatedAccountId],
 * or an empty string when the service is not set.
 */
internal class GetObfuscatedAccountIdTask(
    private val owner: AnalyticsFacade,
    private val callback: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        val service = owner.service
        if (service == null) {
            // Fallback value while the service is not set.
            callback("")
            // Without a service the caller still gets the fallback, delivered before the
            // not-initialized report. With a service, delivery is left to the backend.
            owner.reportNotInitialized("getObfuscatedAccountId")
        } else {
            service.getObfuscatedAccountId(callback)
        }
    }
}
