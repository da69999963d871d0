package com.eltenix.analytics.internal.network

import com.eltenix.analytics.internal.backend.repository.contentbuilder.RequestContent
import java.net.URLEncoder

/**
 * Collects the URL, content and request id of one request. transport is the INetwork
 * implementation that carries the built Request.
 */
internal class RequestBuilder(
    private var url: String,
    private val transport: (Request) -> Response
) {
    private var content: RequestContent? = null
    private var requestId: String? = null

    /**
     * Appends name=value (the value URL-encoded) after "?" or "&".
     */
    fun setQueryParam(name: String, value: String) {
        val separator = if (url.contains('?')) '&' else '?'
        url = "$url$separator$name=${URLEncoder.encode(value, "UTF-8")}"
    }

    fun setContent(content: RequestContent) {
        this.content = content
    }

    /**
     * Sent as the X-Request-Id header, so retries of one report carry the same id.
     */
    fun setRequestIdentifier(id: String) {
        requestId = id
    }

    fun build(): Request = Request(url, content, requestId, transport)
}
