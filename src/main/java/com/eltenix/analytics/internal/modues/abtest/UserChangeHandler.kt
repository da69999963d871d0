/*
 * Reacts to a change of user by clearing per-user experiment progress and restarting the config
 * timer. It then resumes from a cached marker, or clears remote config and reports a change if the
 * previous user was in an involved group, or else resumes searching via the event provider. Runs
 * only with a listener attached and user counting enabled.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.internal.domain.User

internal class UserChangeHandler(
    private val module: AbTestLogic
) : (User) -> Unit {
    override fun invoke(prevUser: User) {
        if (module.listener != null && module.projectService.isUserCounting) {
            if (module.listener != null) {
                // Stops activation and clears markers, the event provider and temporary processed
                // state before state is rebuilt for the new user.
                module.taskService.activationTask.stopTask()
                module.stopped = false
                module.suitableExperiments.removeAudienceCheckMarks()
                module.eventController.experimentMarker = null
                module.eventController.eventProvider = null
                module.involvedExperiments.cacheExperimentMarker(experimentMarker = null)
                // clear temporary processed experiments state
                module.suitableExperiments.clearTemporaryProcessedExperiments()
                module.involvedExperiments.stopActiveExperiment()

                module.remoteConfigService.createExperimentState()
                module.suitableExperiments.resetAudienceState()
                module.startConfigTimer()
                val marker = module.involvedExperiments.tryLoadExperimentMarker()
                if (marker != null) {
                    module.applyExperiment(marker)
                } else if (module.involvedExperiments.isUserHasInvolvedGroup(prevUser)) {
                    module.userConfigService.clearRemoteConfigParameters()
                    module.listener?.onPrepareToChange()
                    module.listener?.onChanged(DTDRemoteConfigChangeResult.Success)
                    module.installEventProvider()
                } else {
                    // continue search involved groups
                    module.installEventProvider()
                }
            }
        }
    }
}
