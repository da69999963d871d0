package com.eltenix.analytics.external.abtest

/**
 * Where a remote config value came from. The Unreal side gets the ordinal: Remote 0, Default 1,
 * Empty 2.
 */
enum class DTDRemoteConfigSource {
    /** A value of the A/B test group the user is in. */
    Remote,
    /** A value given through DTDRemoteConfig.defaults. */
    Default,
    /** No value: the key is unknown. */
    Empty
}
