package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.domain.events.Resources
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class CurrentBalanceTask(
    private val owner: AnalyticsFacade,
    private val balances: Map<String, Long>
) : () -> Unit {
    override fun invoke() {
        val service = owner.service
        if (service == null) {
            owner.reportNotInitialized("currentBalance")
        } else {
            // Balances are wrapped in Resources and sent through sendCurrentBalance. Exclusion
            // or a null validation result skips sending.
            val balance = ValidatorRules.validateCurrentBalance(Resources(balances))

            if (!Validator.isExcluded("cb", null) && balance != null) {
                service.sendCurrentBalance(balance)
            }
        }
    }
}
