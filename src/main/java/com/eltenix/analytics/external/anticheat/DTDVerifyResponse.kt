package com.eltenix.analytics.external.anticheat

/**
 * The answer to a receipt verification: its status and the backend's verification text, if any.
 */
data class DTDVerifyResponse(
    val receiptStatus: DTDReceiptStatus,
    val verificationResult: String?
)
