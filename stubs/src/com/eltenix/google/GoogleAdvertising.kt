// Stand-in for the Google advertising-id client (Play services ads identifier) the SDK reads
// through com.eltenix.google. This build has no Play services: it always answers ExceptionData.
package com.eltenix.google

import android.content.Context

/**
 * The advertising id, or why it could not be read. PlatformDataGateway matches exactly these two.
 */
sealed class AdvertisingData {
    data class GoogleAdvertisingId(val token: String, val isLimitAdTrackingEnabled: Boolean) : AdvertisingData()

    data class ExceptionData(val message: String?) : AdvertisingData()
}

class GoogleAdvertising(@Suppress("UNUSED_PARAMETER") context: Context) {
    fun getAdvertisingId(): AdvertisingData =
        AdvertisingData.ExceptionData("Google Play services advertising id is not available")
}
