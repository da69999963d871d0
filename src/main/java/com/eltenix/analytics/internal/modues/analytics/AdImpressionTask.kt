/*
 * Reports one ad impression as a no-argument function. If the owner has no service, it reports the
 * call as not initialized. Otherwise it validates the network, revenue, placement and unit, and
 * sends the result unless the exclusion check matches.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class AdImpressionTask(
    private val owner: AnalyticsFacade,
    private val adNetwork: String,
    private val revenue: Double,
    private val placement: String,
    private val unit: String
) : () -> Unit {
    override fun invoke() {
        val service = owner.service
        if (service == null) {
            owner.reportNotInitialized("adImpression")
        } else {
            val data = ValidatorRules.validateAdImpression(
                adNetwork,
                revenue,
                placement,
                unit
            )

            // A null validation result and a positive exclusion check both skip the send silently.
            if (data != null && !Validator.isExcluded("adrv", null)) {
                service.sendAdImpression(data)
            }
        }
    }
}
