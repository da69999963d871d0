/*
 * Returned by fetchOffer for connection-null, read-error and HTTP-error responses.
 */
package com.eltenix.analytics.internal.backend.repository

object OfferNoConnection: BaseRecord()
