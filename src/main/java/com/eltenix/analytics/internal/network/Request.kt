package com.eltenix.analytics.internal.network

import com.eltenix.analytics.internal.backend.repository.contentbuilder.RequestContent

/**
 * A built POST request. A null content sends no body.
 */
internal class Request(
    val url: String,
    val content: RequestContent?,
    val requestId: String?,
    private val transport: (Request) -> Response
) {
    /**
     * Synchronous: returns once the answer is read or the request failed.
     */
    fun send(): Response = transport(this)
}
