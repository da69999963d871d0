package com.eltenix.analytics.internal.backend

/**
 * The ids every backend request carries as headers. Null ids send no header.
 */
internal data class Identifiers(
    val deviceId: String,
    val previousDeviceId: String?,
    val userId: String?,
    val previousUserId: String?,
    val eltenixId: Long?,
    val crossPlatformEltenixId: Long?,
    val eltenixIdTimestamp: Long?
)
