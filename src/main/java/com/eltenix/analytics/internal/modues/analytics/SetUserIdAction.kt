package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.validator.ValidatorRules

internal class SetUserIdAction(
    private val facade: AnalyticsFacade,
    private val userId: String
) : () -> Unit {
    override fun invoke() {
        facade.service?.let {
            // Only a validated id is stored; failed validation cancels the call with a notice.
            val id = ValidatorRules.validateUserId("SetUserId", userId)
            id?.let { it1 -> it.setUserId(it1) }?: run {
                ValidatorRules.notifyThatMethodExecutionWasCanceled("SetUserId")
            }
        } ?: run {
            facade.reportNotInitialized("SetUserId")
        }
    }
}
