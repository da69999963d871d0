package com.eltenix.analytics.internal.platform.repository.playservice

/**
 * The states InstallReferrerRepository hands to its ReferrerStateCallback; only Data carries
 * values.
 */
internal sealed class InstallReferrerState {
    /**
     * Both timestamps are in seconds.
     */
    data class Data(
        val installReferrer: String,
        val googlePlayInstantParam: Boolean,
        val installBeginTimestampSeconds: Long,
        val referrerClickTimestampSeconds: Long
    ) : InstallReferrerState()

    object Ok : InstallReferrerState()
    object FeatureNotSupported : InstallReferrerState()
    object DeveloperError : InstallReferrerState()
    object ServiceDisconnected : InstallReferrerState()
    object Unavailable : InstallReferrerState()
    object Other : InstallReferrerState()
}
