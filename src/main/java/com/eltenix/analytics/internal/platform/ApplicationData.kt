package com.eltenix.analytics.internal.platform

/**
 * The app and SDK facts every report package carries.
 */
internal data class ApplicationData(
    val appVersion: String,
    val bundle: String,
    val appBuildVersion: String?,
    val installationSource: String,
    val sdkVersion: String,
    val sdkCodeVersion: Long,
    val engine: String
)
