/*
 * Handles an experiment-marker error only when no marker is cached: it logs the exception, reports
 * Failure to the listener and resets experiment state. Otherwise the error is ignored.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.internal.logger.Logger

internal class ExperimentMarkerErrorHandler(
    private val module: AbTestLogic
) : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        val marker = module.involvedExperiments.tryLoadExperimentMarker()
        if (marker == null) {
            Logger.error("", error)
            module.listener?.onChanged(DTDRemoteConfigChangeResult.Failure, error)
            AbTestLogic.resetExperimentState(module)
        }
    }
}
