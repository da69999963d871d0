/*
 * Defines how callers start an install-referrer request and later close the connection, each step
 * reporting through its own callback type.
 */
package com.eltenix.analytics.internal.platform.repository

import com.eltenix.analytics.internal.platform.repository.playservice.ReferrerConnection
import com.eltenix.analytics.internal.platform.repository.playservice.ReferrerStateCallback

internal interface InstallReferrerSource {
    fun requestReferrer(callback: ReferrerStateCallback)
    fun disconnect(callback: ReferrerConnection)
}
