package com.eltenix.analytics.internal.domain.events.abTests

/**
 * Maps the gateway's device type to the code sent in device info. The gateway already yields the
 * backend codes (7, 5, 2, 6, 3, 1), so the code is the input.
 */
internal object DeviceTypeMapper {
    fun toCode(deviceType: Int): Int = deviceType
}
