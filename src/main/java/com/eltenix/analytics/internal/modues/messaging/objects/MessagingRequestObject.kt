/*
 * Request payload with SDK version, SDK code version, app version and language. Callers build it
 * through the secondary constructor because the primary one is private.
 */
package com.eltenix.analytics.internal.modues.messaging.objects

internal data class MessagingRequestObject private constructor(
    val sdkVersion: String,
    val sdkCodeVersion: Long,
    val appVersion: String,
    val categoriesVersion: Int,
    val language: String
) {
    // The categories version is always sent as 0.
    constructor(sdkVersion: String, sdkCodeVersion: Long, appVersion: String, language: String) :
        this(sdkVersion, sdkCodeVersion, appVersion, 0, language)
}
