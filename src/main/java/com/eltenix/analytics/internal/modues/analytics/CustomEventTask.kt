/*
 * Reports a custom event as a no-argument function. Without a service, the call is reported as not
 * initialized. Otherwise the name and parameter map are validated, and the validated name and
 * parameters are sent.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDCustomEventParameters
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class CustomEventTask(
    private val owner: AnalyticsFacade,
    private val eventName: String,
    private val eventParameters: DTDCustomEventParameters
) : () -> Unit {
    override fun invoke() {
        val service = owner.service
        if (service == null) {
            owner.reportNotInitialized("customEvent")
        } else {
            ValidatorRules.validateCustomEvent(eventName, eventParameters.params)?.let {
                // The exclusion check takes the event name, so one event name can be excluded
                // while others are still sent.
                if (!Validator.isExcluded("ce", eventName)) {
                    service.sendCustomEvent(it.name, it.params)
                }
            }
        }
    }
}
