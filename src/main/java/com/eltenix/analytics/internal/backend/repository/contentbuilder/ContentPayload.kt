/*
 * The body of a request: its bytes, its media type and an optional error message.
 */
package com.eltenix.analytics.internal.backend.repository.contentbuilder

internal interface ContentPayload {
    val contentType: String
    val error: String?
    val bytes: ByteArray
}
