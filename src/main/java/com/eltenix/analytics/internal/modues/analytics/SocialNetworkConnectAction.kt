/*
 * Converts a DTDSocialNetwork into a validated name and reports the connection to the backend. The
 * name is sent only when validation returns one and the "sc" key is not excluded for that name.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDSocialNetwork
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class SocialNetworkConnectAction(
    private val facade: AnalyticsFacade,
    private val network: DTDSocialNetwork
) : () -> Unit {
    override fun invoke() {
        facade.service?.let { service ->
            val networkName = ValidatorRules.validateSocialNetworkConnect(network)
            // Exclusion is checked with the validated name, so the rule can differ from one
            // network to another.
            if (networkName != null && !Validator.isExcluded("sc", networkName)) {
                service.socialNetworkConnect(networkName)
            }
        } ?: run {
            facade.reportNotInitialized("socialNetworkConnect")
        }
    }
}
