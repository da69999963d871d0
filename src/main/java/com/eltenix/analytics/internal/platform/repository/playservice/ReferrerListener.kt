package com.eltenix.analytics.internal.platform.repository.playservice

/**
 * What InstallReferrerConnector reports from the install-referrer client.
 */
internal interface ReferrerListener {
    /**
     * Both timestamps are in seconds.
     */
    fun onReferrerReceived(
        installReferrer: String,
        googlePlayInstantParam: Boolean,
        installBeginTimestampSeconds: Long,
        referrerClickTimestampSeconds: Long
    )

    fun onReferrerUnavailable()

    fun onServiceUnavailable()

    fun onServiceDisconnected()

    fun onFeatureNotSupported()
}
