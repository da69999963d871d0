/*
 * Immutable receipt payload handed to the anti-cheat service, with platform defaulting to android.
 */
package com.eltenix.analytics.internal.modues.anticheat

internal data class Receipt(
    val platform: String = "android",
    val receipt: String = "",
    val signature: String = "",
    val publicKey: String = ""
)
