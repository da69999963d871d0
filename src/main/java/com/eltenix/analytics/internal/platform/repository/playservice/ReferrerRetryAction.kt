/*
 * Callback whose invocation reports service unavailability to the wrapped listener, the same as
 * ReferrerFetchAction.
 */
package com.eltenix.analytics.internal.platform.repository.playservice

internal class ReferrerRetryAction(private val target: ReferrerListener) : () -> Unit {

    override fun invoke() = target.onServiceUnavailable()
}
