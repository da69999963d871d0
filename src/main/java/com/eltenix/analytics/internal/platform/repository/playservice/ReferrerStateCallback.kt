package com.eltenix.analytics.internal.platform.repository.playservice

/**
 * Receives the outcome of InstallReferrerSource.requestReferrer.
 */
internal interface ReferrerStateCallback {
    fun onStateChanged(state: InstallReferrerState)

    fun onDisconnected()
}
