/*
 * Reports the start of a progression as a no-argument function. Without a service, the call is
 * reported as not initialized. Otherwise it validates a clone of the caller's parameters and sends
 * the result unless the exclusion check for the event name matches.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class StartProgressionTask(
    private val owner: AnalyticsFacade,
    private val progressionParameters: DTDStartProgressionEventParameters,
    private val eventName: String
) : () -> Unit {
    override fun invoke() {
        val service = owner.service
        if (service == null) {
            owner.reportNotInitialized("startProgressionEvent")
        } else {
            // Work on a copy of the caller's parameters
            val parameters = progressionParameters.clone()
            
            // Only the parameters come from validation. The name sent below is the task's own
            // eventName, while FinishProgressionTask takes both the name and the parameters from
            // its result.
            val data = ValidatorRules.validateStartProgressionEvent(eventName, parameters)
            
            if (data != null && !Validator.isExcluded("pe", eventName)) {
                service.sendStartProgressionEvent(eventName, data)
            }
        }
    }
}
