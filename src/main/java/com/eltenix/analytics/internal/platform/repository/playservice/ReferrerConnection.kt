/*
 * Two callbacks separate an unavailable referrer service from a lost connection.
 */
package com.eltenix.analytics.internal.platform.repository.playservice

/**
 * Receives failures of InstallReferrerSource.disconnect.
 */
internal interface ReferrerConnection {
    fun reportUnavailable()

    fun reportDisconnected()
}
