/*
 * Handles the server's answer to an experiment offer on QueueManager's incoming queue. An empty
 * involved list means a refusal: the suitable experiments are marked refused, and the A/B state is
 * reset. Otherwise, while the activation task is still valid, the first involved experiment
 * becomes the cached marker and its remote configuration is applied. If the task is no longer
 * valid and the logic is active, the offer counts as late, its experiments are marked processed,
 * and the state is reset.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.internal.backend.repository.InvolvedExperiment
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker
import com.eltenix.analytics.internal.domain.events.abTests.SuitableExperiments
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.modues.abtest.AbTestLogic.Companion.resetExperimentState
import com.eltenix.analytics.internal.queue.QueueManager

internal typealias ReceiveSuitableExperimentsCallback = (List<InvolvedExperiment>, SuitableExperiments) -> Unit

/**
 * As a function type, an instance can be passed wherever the suitable-experiments callback is
 * expected.
 */
internal class OffersCallback(private val logic: AbTestLogic) : ReceiveSuitableExperimentsCallback {
    override fun invoke(involvedExp: List<InvolvedExperiment>, suitableExp: SuitableExperiments) {
        QueueManager.runIncoming {
                if (involvedExp.isEmpty()) {
                    val e = Exception("[A/B-Test Module] Server refused to conduct the experiment")
                    logic.listener?.onChanged(DTDRemoteConfigChangeResult.Failure, e)
                    logic.taskService.activationTask.stopTask()
                    logic.remoteConfigService.markAsRefused(suitableExp.ids)

                    //clear configuration
                    resetExperimentState(logic)
                    Logger.error("[A/B-Test Module] Suitable experiments [${suitableExp.ids}] marked as refused")
                } else {
                    if (logic.taskService.activationTask.isTimeoutValid) {
                        // Only the first involved experiment is used, and any others are ignored.
                        val experiment = involvedExp.firstOrNull()
                        if (experiment != null) {
                            val marker = ExperimentMarker(experiment.id, experiment.group)
                            Logger.info("[A/B-Test Module] Offer accept experiment id:[${experiment.id}] group:[${experiment.group}]")
                            // The marker is cached before its parameters are applied. If applying
                            // fails, applyRemoteConfigParameters cancels the experiment by its id.
                            logic.involvedExperiments.cacheExperimentMarker(marker)
                            logic.applyRemoteConfigParameters(marker)
                        }
                    } else {
                        // When the logic is inactive, the late answer is dropped with no callback
                        // and no reset.
                        if (logic.active) {
                            val e = Exception("[A/B-Test Module] Offer from eltenix not received within the allotted ${logic.taskService.activationTask.holdUpTime} seconds")
                            logic.listener?.onChanged(DTDRemoteConfigChangeResult.Failure, e)
                            logic.suitableExperiments.markAsProcessed(suitableExp.ids)
                            Logger.info("[A/B-Test Module] Suitable experiments [${suitableExp.ids}] marked as refused")
                            resetExperimentState(logic)
                        }
                    }
                }
        }
    }

}
