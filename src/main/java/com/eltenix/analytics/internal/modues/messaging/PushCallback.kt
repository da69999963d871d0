/*
 * Contract for push events: token updates, message receipts and message opens.
 */
package com.eltenix.analytics.internal.modues.messaging

internal interface PushCallback {
    fun pushReceive(code: Long, source: Int)
    fun pushOpened(code: Long, source: Int, linkId: String?)
    fun pushToken(token: String, setOnly: Boolean)
}
