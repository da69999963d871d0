package com.eltenix.analytics.external.anticheat

/**
 * Verification status of a purchase receipt. 0-2 are the backend's codes; ReceiptInternalError is
 * the SDK's own (not started, no answer, unreadable answer).
 */
enum class DTDReceiptStatus(val value: Int) {
    ReceiptValid(0),
    ReceiptNotValid(1),
    ReceiptServerError(2),
    ReceiptInternalError(3)
}
