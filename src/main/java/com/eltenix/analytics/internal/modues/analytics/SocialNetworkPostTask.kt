/*
 * Reports a social network post as a no-argument function. Without a service, the call is reported
 * as not initialized. Otherwise the network and reason are validated, and the result is sent
 * unless the exclusion check matches.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDSocialNetwork
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class SocialNetworkPostTask(
    private val owner: AnalyticsFacade,
    private val network: DTDSocialNetwork,
    private val reason: String
) : () -> Unit {
    override fun invoke() {
        val service = owner.service
        if (service == null) {
            owner.reportNotInitialized("socialNetworkPost")
        } else {
            val data = ValidatorRules.validateSocialNetworkPost(network, reason)

            // Unlike most tasks, this one passes the whole validated data object to the exclusion
            // check.
            if (data != null && !Validator.isExcluded("sp", data)) {
                service.sendSocialNetworkPost(data)
            }
        }
    }
}
