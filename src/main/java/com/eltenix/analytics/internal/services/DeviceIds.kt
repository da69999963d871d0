package com.eltenix.analytics.internal.services

/**
 * The stored device identifiers of the project. eltenixId is 0 until the backend has given one.
 */
internal data class DeviceIds(
    val deviceIdentifier: String,
    val eltenixId: Long,
    val uuid: String
)
