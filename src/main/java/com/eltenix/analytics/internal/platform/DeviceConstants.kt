package com.eltenix.analytics.internal.platform

/**
 * Device facts read once per gateway. uuid is random per gateway; deviceType is the mapped code.
 */
internal data class DeviceConstants(
    val androidId: String?,
    val deviceVersionKey: String,
    val uuid: String,
    val isRooted: Boolean,
    val language: String,
    val macAddress: String?,
    val manufacturer: String,
    val model: String,
    val odin: String?,
    val osKey: String,
    val timezoneOffset: Int,
    val userAgent: String,
    val deviceType: Int
)
