package com.eltenix.analytics.internal.platform

/**
 * Screen density in dpi, diagonal in inches and "longxshort" pixel size.
 */
internal data class DeviceResolution(
    val screenDPI: Int,
    val screenInches: Double,
    val screenResolution: String
)
