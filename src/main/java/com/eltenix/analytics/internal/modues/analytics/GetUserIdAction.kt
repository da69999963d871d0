/*
 * Asks the backend for the user id; when uninitialized, answers the callback with an empty string,
 * then logs.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class GetUserIdAction(
    private val facade: AnalyticsFacade,
    private val callback: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        facade.service?.let {
            it.getUserId(callback)
        } ?: run {
            callback.invoke("")
            facade.reportNotInitialized("getUserId")
        }
    }
}
