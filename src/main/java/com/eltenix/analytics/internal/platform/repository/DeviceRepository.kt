/*
 * Groups the device helpers and computes the physical screen diagonal from the screen size and the
 * display's x and y dpi.
 */
package com.eltenix.analytics.internal.platform.repository

import com.eltenix.analytics.internal.platform.repository.android.DeviceInfo
import com.eltenix.analytics.internal.platform.repository.android.DeviceManufacturer
import com.eltenix.analytics.internal.platform.repository.utils.UdidProvider
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sqrt

internal class DeviceRepository (
    val androidConstants: DeviceManufacturer,
    val androidContextAPI: DeviceInfo,
    val elteNixUdid: UdidProvider
)  {

    /**
     * Each side is converted with its own dpi, as xdpi and ydpi can differ. Example: 1080x2400 at
     * 400 dpi gives 2.7 and 6.0 inches, sqrt(43.29) ≈ 6.5795, times 100 rounds to 658, result
     * 6.58.
     */
    fun calculateDiagonalInches(): Double {
        val size = androidContextAPI.getScreenSize()
        val xInches = size.width.toDouble() / androidContextAPI.context.resources.displayMetrics.xdpi
        val yInches = size.height.toDouble() / androidContextAPI.context.resources.displayMetrics.ydpi

        val diagonalInches = sqrt(xInches.pow(2.0) + yInches.pow(2.0))

        val precision = 2
        // Scale is exactly 100, so the value keeps two decimal places.
        val scale = 10.0.pow(precision.toDouble()).toLong().toDouble()
        return (diagonalInches * scale).roundToLong() / scale
    }
}
