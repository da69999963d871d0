/*
 * Queued check that acts only when suitable experiments exist. While the activation timeout is
 * valid it requests offers. Once the timeout has expired and the module is active, it reports
 * Failure, marks those experiments processed and resets experiment state.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager

internal class RunOfferTimeoutCheck(
    private val module: AbTestLogic
) : () -> Unit {
    override fun invoke() {
        QueueManager.runIncoming {
            val activeExperiments = module.suitableExperiments.getSuitableExperiments()
            // With no suitable experiments nothing happens, neither a request nor a failure.
            if (activeExperiments.isNotEmpty()) {
                // A valid timeout requests offers; an expired one with the module inactive does
                // nothing.
                if (module.taskService.activationTask.isTimeoutValid) {
                    // request a/b-tests
                    module.abTestConfigService.receiveAbBackendOffers()
                } else if (module.active) {
                    // fail
                    val error = "[A/B-Test Module] Offer from eltenix not received within the allotted ${module.taskService.activationTask.holdUpTime} seconds"
                    val ex = Exception(error)
                    module.listener?.onChanged(DTDRemoteConfigChangeResult.Failure, ex)
                    module.suitableExperiments.markAsProcessed(activeExperiments)
                    Logger.info("[A/B-Test Module] Suitable experiments [$activeExperiments] marked as refused")
                    AbTestLogic.resetExperimentState(module)
                }
            }
        }
    }
}
