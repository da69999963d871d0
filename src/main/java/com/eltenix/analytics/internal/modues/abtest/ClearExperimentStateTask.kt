/*
 * Recomputes audience state from no user data, then reprocesses with no event.
 */
package com.eltenix.analytics.internal.modues.abtest

internal class ClearExperimentStateTask(
    private val module: AbTestLogic
) : () -> Unit {
    override fun invoke() {
        module.updateAudienceState(userData = null)
        module.handleEvent(eventObject = null)
    }
}
