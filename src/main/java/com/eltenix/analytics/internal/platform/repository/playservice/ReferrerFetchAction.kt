/*
 * Callback that, when invoked, tells its listener the referrer service is unavailable.
 */
package com.eltenix.analytics.internal.platform.repository.playservice

internal class ReferrerFetchAction(private val target: ReferrerListener) : () -> Unit {
    override fun invoke() = target.onServiceUnavailable()
}
