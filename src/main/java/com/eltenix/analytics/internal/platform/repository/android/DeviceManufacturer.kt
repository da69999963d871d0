package com.eltenix.analytics.internal.platform.repository.android

import android.os.Build

/**
 * Build constants that need no Context.
 */
internal class DeviceManufacturer {
    fun getManufacturer(): String = Build.MANUFACTURER
}
