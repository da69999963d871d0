/*
 * Holds the SDK version in a mutable field that Java sees as static.
 */
package com.eltenix.analytics.internal.modues.analytics

internal object SdkInfo {
    @JvmField
    var version: String = "2.4.0"
}
