/*
 * Asks the backend for tracking availability; when uninitialized, the callback receives true
 * before the error is logged.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class GetTrackingAvailabilityAction (
    private val facade: AnalyticsFacade,
    private val callback: (Boolean) -> Unit
): () -> Unit {
    override fun invoke() {
        facade.service?.let {
            it.getTrackingAvailability(callback)
        } ?: run {
            callback.invoke(true)
            facade.reportNotInitialized("getTrackingAvailability")
        }
    }
}
