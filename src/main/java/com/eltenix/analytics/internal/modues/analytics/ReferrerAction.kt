/*
 * Validates the referral property map and forwards the result to the backend. It is sent only when
 * validation returns a map and the "rf" key is not excluded.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class ReferrerAction(
    private val facade: AnalyticsFacade,
    private val referrers: Map<DTDReferralProperty, String>
)  : () -> Unit {
    override fun invoke() {
        facade.service?.let { service ->
            val validReferrers = ValidatorRules.validateReferrer(referrers)
            // Both a failed validation and an exclusion skip the send silently; neither produces a
            // log here.
            if (validReferrers != null && !Validator.isExcluded("rf", null)) {
                service.sendReferralProperties(validReferrers)
            }
        } ?: run {
            facade.reportNotInitialized("referrer")
        }
    }
}
