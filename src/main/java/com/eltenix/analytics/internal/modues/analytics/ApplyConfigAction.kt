/*
 * Applies a received ConfigEntry in a fixed order: project config, optional removal of inactive
 * users, optional history-mark reset, then timer reset.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.backend.ConfigEntry

internal class ApplyConfigAction(
    private val module: EventsTracker,
    private val config: ConfigEntry
) : () -> Unit {
    override fun invoke() {
        // Read before applyConfig runs, so the decision reflects the state from before this config
        // was applied.
        val mustResetHistoryMark = module.subscriptionService.isHistoryNeedReset(config)
        module.projectService.applyConfig(config)
        if (module.projectService.checkIfNeedRemoveUsersData(config)) {
            module.removeInactiveUsers(module.userService.inactiveUsers)
        }
        if (mustResetHistoryMark) {
            module.subscriptionService.resetHistoryMark()
        }
        module.timerService.resetTimers()
    }
}
