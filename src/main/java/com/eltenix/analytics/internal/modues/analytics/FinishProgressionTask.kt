/*
 * Reports the end of a progression as a no-argument function. Without a service, the call is
 * reported as not initialized. Otherwise it validates a clone of the caller's parameters and sends
 * the result unless the exclusion check for the event name matches.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class FinishProgressionTask(
    private val owner: AnalyticsFacade,
    private val eventParameters: DTDFinishProgressionEventParameters,
    private val eventName: String
) : () -> Unit {
    override fun invoke() {
        val service = owner.service
        if (service == null) {
            owner.reportNotInitialized("finishProgressionEvent")
        } else {
            // Work on a copy of the caller's parameters
            val parameters = eventParameters.clone()
            
            // The sent name and parameters come from the validation result, not from the task's
            // fields, so any changes made by validation reach the backend.
            ValidatorRules.validateFinishProgressionEvent(eventName, parameters)?.let {
                if (!Validator.isExcluded("pe", eventName)) {
                    service.sendFinishProgressionEvent(it.eventName, it.parameters)
                }
            }
        }
    }
}
