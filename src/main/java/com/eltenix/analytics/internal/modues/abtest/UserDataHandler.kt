/*
 * Fills a missing first version with the current app version and updates audience state from the
 * user data. It then reprocesses with no event unless a marker is cached.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.internal.backend.repository.UserSummary

internal class UserDataHandler(
    private val module: AbTestLogic
) : (UserSummary) -> Unit {
    override fun invoke(userData: UserSummary) {
        if (userData.firstVersion == null) {
            userData.firstVersion = module.projectService.getAppData().getAppVersion()
        }

        module.updateAudienceState(userData)
        if (module.involvedExperiments.tryLoadExperimentMarker() == null) {
            module.handleEvent(eventObject = null)
        }
    }
}
