/*
 * Singleton offer outcome marking an empty result rather than a failure.
 */
package com.eltenix.analytics.internal.backend.repository

object OfferEmpty: BaseRecord()
