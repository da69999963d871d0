/*
 * Puts each identifier into its own named header, then hands the JSON, the headers and the
 * compressor to JsonRequestContent, which encodes and compresses later when read.
 */
package com.eltenix.analytics.internal.backend.repository.contentbuilder

import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.dataCompression.IDataCompressor

internal class DefaultContentBuilder(private val dataCompressor: IDataCompressor) :
    ContentBuilder {

    override fun build(json: String, ids: Identifiers): RequestContent {
        // DeviceId is always set; each nullable identifier gets a header only when it is non-null.
        val headers = mutableMapOf<String, String>().apply {
            put("DeviceId", ids.deviceId)
            ids.previousDeviceId?.let { put("PreviousDeviceId", it) }
            ids.userId?.let { put("UserId", it) }
            ids.previousUserId?.let { put("PreviousUserId", it) }
            ids.eltenixId?.let { put("EltenixId", it.toString()) }
            ids.crossPlatformEltenixId?.let { put("CrossPlatformEltenixId", it.toString()) }
            ids.eltenixIdTimestamp?.let { put("EltenixIdTimestamp", it.toString()) }
            // The values stay plain here; only the four keys listed in JsonRequestContent are
            // base64-encoded, while the Eltenix and timestamp headers are sent as is.
            put("X-Id-Encoding", "base64")
        }
        return JsonRequestContent(json, headers, dataCompressor)
    }
}
