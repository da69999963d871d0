package com.eltenix.analytics.internal.platform

/**
 * The Google advertising id, or why it could not be read.
 */
internal sealed class GoogleAdvertisingIdResult {
    data class AdvertisingId(
        val token: String,
        val isLimitAdTrackingEnabled: Boolean
    ) : GoogleAdvertisingIdResult()

    data class ExceptionData(val message: String?) : GoogleAdvertisingIdResult()
}
