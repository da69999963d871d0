/*
 * Processes a received remote config on the incoming queue. It reports Success or Empty to the
 * listener when no experiment marker is cached and the config task may still report, then stores
 * config and experiments per the version rule. Finally it rebuilds experiment and audience state
 * and, if still no marker is cached, reprocesses with no event.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigReceiveResult
import com.eltenix.analytics.internal.backend.repository.RemoteConfigExperiments
import com.eltenix.analytics.internal.queue.QueueManager

internal class RemoteConfigReceivedHandler(
    private val module: AbTestLogic
) : (RemoteConfigExperiments) -> Unit {
    override fun invoke(remoteConfigExperiments: RemoteConfigExperiments) {
        QueueManager.runIncoming {
            // Empty only if the response has no experiments and no locally known experiment is
            // active; for example, zero received but one active still reports Success.
            val emptyResponse = remoteConfigExperiments.experiments.isEmpty()
                    && module.suitableExperiments.hasActiveExperiments().not()
            val marker = module.involvedExperiments.tryLoadExperimentMarker()
            // A holdUpTime of 0.0 lets the result through even after the timeout is no longer
            // valid.
            if (marker == null &&
                (module.taskService.configTask.isTimeoutValid || module.taskService.configTask.holdUpTime == 0.0)
            ) {
                module.taskService.configTask.stopTask()
                module.listener?.onReceived(
                    if (emptyResponse) DTDRemoteConfigReceiveResult.Empty else DTDRemoteConfigReceiveResult.Success
                )
            }
            // Runs on every path, so the config task is stopped even when the listener was not
            // notified.
            module.taskService.configTask.stopTask()

            val storedVersion = module.remoteConfigService.getAbTestsProjectVersion()
            val testingExperiment = remoteConfigExperiments.experiments.firstOrNull { it.isTesting }
            // True whenever any received experiment is testing, whatever the version.
            val hasTestingExperiment = testingExperiment != null
            // With no stored version, config and experiments are always applied. Otherwise they
            // are applied only on a version change or a testing experiment.
            if (storedVersion != null) {
                if (storedVersion != remoteConfigExperiments.version || hasTestingExperiment) {
                    module.remoteConfigService.applyRemoteConfig(remoteConfigExperiments)
                    module.remoteConfigService.applyExperiments(remoteConfigExperiments.experiments)
                }
            } else {
                module.remoteConfigService.applyRemoteConfig(remoteConfigExperiments)
                module.remoteConfigService.applyExperiments(remoteConfigExperiments.experiments)
            }
            // Runs even when the version matched and nothing was applied.
            module.remoteConfigService.createExperimentState()
            module.updateAudienceState(userData = null)
            if (module.involvedExperiments.tryLoadExperimentMarker() == null) {
                module.handleEvent(eventObject = null)
            }
        }
    }
}
