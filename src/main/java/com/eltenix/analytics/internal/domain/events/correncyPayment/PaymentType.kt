/*
 * Names the two payment kinds, Real and Subscription.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

enum class PaymentType { Real, Subscription }
