package com.eltenix.analytics.external.abtest

/**
 * One remote config value as text, with where it came from.
 */
data class DTDRemoteConfigValue(
    val stringValue: String?,
    val source: DTDRemoteConfigSource
)
