package com.eltenix.analytics.internal.network

/**
 * Starts a backend request; the builder's Request sends it.
 */
internal interface INetwork {
    fun post(url: String): RequestBuilder
}
