/*
 * Reports one currency accrual as a no-argument function. Without a service, the call is reported
 * as not initialized. Otherwise the name, amount and source are validated, and the accrual is sent
 * unless the exclusion check for the source matches.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class CurrencyAccrualTask(
    private val owner: AnalyticsFacade,
    private val currencyName: String,
    private val amount: Int,
    private val source: String,
    private val accrualType: DTDAccrualType
) : () -> Unit {
    override fun invoke() {
        val service = owner.service
        if (service == null) {
            owner.reportNotInitialized("currencyAccrual")
        } else {
            // The Int amount is widened to Long for validation. The currency name and source that
            // get sent come from the validated result, but the amount sent is the task's own
            // widened value.
            ValidatorRules.validateCurrencyAccrual(currencyName, amount.toLong(), source)?.let {
                if (!Validator.isExcluded("ca", source)) {
                    service.sendCurrencyAccrual(it.currencyName, amount.toLong(), it.source, accrualType)
                }
            }
        }
    }
}
