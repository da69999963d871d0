package com.eltenix.analytics.external.abtest

/**
 * Outcome of a change of the remote config (a group received or withdrawn).
 */
enum class DTDRemoteConfigChangeResult {
    Success,
    Failure
}
