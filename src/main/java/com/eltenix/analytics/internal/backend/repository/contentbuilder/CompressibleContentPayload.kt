/*
 * A mutable request body: JsonRequestContent.body starts it with the raw bytes and type, then
 * swaps in compressed output or records an error.
 */
package com.eltenix.analytics.internal.backend.repository.contentbuilder

import com.eltenix.analytics.internal.dataCompression.IDataCompressor

internal class CompressibleContentPayload(
    val dataCompressor: IDataCompressor,
    var data: ByteArray,
    contentType: String
) : ContentPayload {

    override var contentType: String = contentType
    override var error: String? = null

    override val bytes: ByteArray get() = data
}
