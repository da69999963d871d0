/*
 * Fallback from fetchOffer for any response variant it does not list explicitly.
 */
package com.eltenix.analytics.internal.backend.repository

object RemoteConfigOfferUnknown: BaseRecord()
