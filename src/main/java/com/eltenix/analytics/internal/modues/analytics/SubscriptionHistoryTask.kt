/*
 * Reports subscription history as a no-argument function. Without a service, the call is reported
 * as not initialized. Otherwise the subscription strings are validated and the resulting list is
 * sent.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class SubscriptionHistoryTask(private val owner: AnalyticsFacade, private val subscriptions: List<String>) :
    () -> Unit {
    override fun invoke() {
        val service = owner.service
        if (service == null) {
            owner.reportNotInitialized("subscriptionHistory")
        } else {
            // Validation returns the JSON object list that sendSubscriptionHistory expects; a null
            // result drops the whole batch.
            val list = ValidatorRules.validateSubscriptionHistory(subscriptions)

            if (list != null && !Validator.isExcluded("sbsr", null)) {
                service.sendSubscriptionHistory(list)
            }
        }
    }
}
