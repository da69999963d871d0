package com.eltenix.analytics.external.abtest

/**
 * Outcome of receiving the A/B test configuration.
 */
enum class DTDRemoteConfigReceiveResult {
    Success,
    Failure,
    Empty
}
