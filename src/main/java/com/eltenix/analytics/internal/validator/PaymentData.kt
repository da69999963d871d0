package com.eltenix.analytics.internal.validator

/**
 * A validated real-currency or subscription payment; orderId comes from the receipt.
 */
internal data class PaymentData(
    val orderId: String,
    val price: Double,
    val productId: String,
    val currencyCode: String
)
