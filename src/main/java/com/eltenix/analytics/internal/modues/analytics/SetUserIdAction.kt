/*
 * Sends userId to the backend only if ValidatorRules.validateUserId returns a non-null id; a null
 * result reports a cancellation for "SetUserId".
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.validator.ValidatorRules

internal class SetUserIdAction(
    private val facade: AnalyticsFacade,
    private val userId: String
) : () -> Unit {
    override fun invoke() {
        facade.service?.let { service ->
            val id = ValidatorRules.validateUserId("SetUserId", userId)
            // The id passed on is the one validation returned, not the raw argument.
            id?.let { service.setUserId(it) }?: run {
                ValidatorRules.notifyThatMethodExecutionWasCanceled("SetUserId")
            }
        } ?: run {
            facade.reportNotInitialized("SetUserId")
        }
    }
}
