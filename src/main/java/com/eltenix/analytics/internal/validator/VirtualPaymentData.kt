package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.internal.domain.events.Resources

/**
 * A validated virtual-currency payment; boundedResources keeps only the valid resources.
 */
internal data class VirtualPaymentData(
    val purchaseId: String,
    val purchaseType: String,
    val boundedResources: Resources
)
