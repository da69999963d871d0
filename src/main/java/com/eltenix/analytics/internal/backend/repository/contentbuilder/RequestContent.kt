/*
 * Request content with raw and encoded headers, a body payload and an emptiness check.
 */
package com.eltenix.analytics.internal.backend.repository.contentbuilder

internal interface RequestContent {
    val headers: Map<String, String>
    val encodedHeaders: Map<String, String>
    val body: ContentPayload
    val json: String
    fun isEmpty(): Boolean
}
