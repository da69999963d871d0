package com.eltenix.analytics.external.analytics

/**
 * The utm properties of a referrer.
 */
enum class DTDReferralProperty {
    Source,
    Campaign,
    Content,
    Medium,
    Term
}
