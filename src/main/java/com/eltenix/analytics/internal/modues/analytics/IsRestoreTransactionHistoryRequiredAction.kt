/*
 * Asks the backend whether transaction history must be restored; when uninitialized, the callback
 * gets false before reportNotInitialized logs.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class IsRestoreTransactionHistoryRequiredAction(
    private val facade: AnalyticsFacade,
    private val callback: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        facade.service?.let {
            it.isRestoreTransactionHistoryRequired(callback)
        } ?: run {
            callback.invoke(false)
            facade.reportNotInitialized("isRestoreTransactionHistoryRequired")
        }
    }
}
