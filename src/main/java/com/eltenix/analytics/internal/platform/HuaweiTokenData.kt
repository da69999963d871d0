package com.eltenix.analytics.internal.platform

/**
 * The Huawei advertising token; tokenId is null when there is none.
 */
internal data class HuaweiTokenData(
    val tokenId: String?,
    val isLimitAdTrackingEnabled: Boolean,
    val exception: Exception?
)
