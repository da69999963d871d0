/*
 * Replaces previousUserId with userId on the backend after validation. A failed validation reports
 * a cancellation instead, and an unset backend reports that the SDK is not initialized.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.validator.ValidatorRules

internal class ReplaceUserIdAction(
    private val facade: AnalyticsFacade,
    private val previousUserId: String,
    private val userId: String
) : () -> Unit {
    override fun invoke() {
        facade.service?.let { service ->
            // Ids are sent as returned by validation, not as passed in.
            val users = ValidatorRules.validateReplaceUserId("replaceUserId", previousUserId, userId)
            // Validation returns an object holding both ids, or null when either id fails.
            users?.let {
                service.replaceUserId(it.previousUserId, it.userId)
            }?: run {
                ValidatorRules.notifyThatMethodExecutionWasCanceled("replaceUserId")
            }
        } ?: run {
            facade.reportNotInitialized("replaceUserId")
        }
    }
}
