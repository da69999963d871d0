/*
 * Records the background time through the module's activityService.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class UpdateLastBackgroundTimeAction(
    private val module: EventsTracker
) : () -> Unit {
    override fun invoke() {
        module.servicesFactory.activityService.updateLastBackgroundTime()
    }
}
