// Stand-in for the Huawei advertising-id (OAID) client the SDK reads through com.eltenix.huawei.
// This build has no Huawei services: it always answers no token.
package com.eltenix.huawei

import android.content.Context

/**
 * The Huawei advertising token; tokenId is null when there is none.
 */
data class HuaweiToken(
    val tokenId: String?,
    val isLimitAdTrackingEnabled: Boolean,
    val exception: Exception?
)

class Huawei(@Suppress("UNUSED_PARAMETER") context: Context) {
    fun getToken(): HuaweiToken = HuaweiToken(null, true, null)
}
