/*
 * Asks the backend for the SDK version; when uninitialized, answers the callback with an empty
 * string before logging.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class GetSdkVersionAction(
    private val facade: AnalyticsFacade,
    private val callback: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        facade.service?.let {
            it.getSdkVersion(callback)
        } ?: run {
            callback.invoke("")
            facade.reportNotInitialized("getSDKVersion")
        }
    }
}
