/*
 * Forwards the enabled flag to the backend, or logs an error if the backend is not set.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class SetTrackingAvailabilityAction (
    private val facade: AnalyticsFacade,
    private val enabled: Boolean
): () -> Unit {
    override fun invoke() {
        facade.service?.let {
            it.setTrackingAvailability(enabled)
        } ?: run {
            facade.reportNotInitialized("setTrackingAvailability")
        }
    }
}
