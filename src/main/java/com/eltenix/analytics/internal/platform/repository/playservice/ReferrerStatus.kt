/*
 * Sealed set of install-referrer lookup outcomes, so callers can match them exhaustively with
 * when.
 */
package com.eltenix.analytics.internal.platform.repository.playservice

sealed class ReferrerStatus {
    object DisconnectedState : ReferrerStatus()
    object UnavailableState : ReferrerStatus()
    object EmptyState : ReferrerStatus()
    object FailedState : ReferrerStatus()
    object TimeoutState : ReferrerStatus()
    object PendingState : ReferrerStatus()
    /**
     * This is the only case that carries values: the referrer string, the instant flag and two
     * second-based timestamps; the six objects above hold no state.
     */
    data class ReferrerData(
            val installReferrer: String,
            val googlePlayInstantParam: Boolean,
            val installBeginTimeStampSeconds: Long,
            val referrerClickTimestampSeconds: Long
    ) : ReferrerStatus()
}
