/*
 * Holds the JSON and the raw headers and works out the sent forms on every read: encodedHeaders
 * base64-encodes the identity headers, and body builds a fresh payload and compresses the UTF-8
 * JSON. Nothing is cached, so each read of body compresses again.
 */
package com.eltenix.analytics.internal.backend.repository.contentbuilder

import android.util.Base64
import com.eltenix.analytics.internal.dataCompression.IDataCompressor
import com.eltenix.analytics.internal.logger.Logger
import java.io.UnsupportedEncodingException

internal class JsonRequestContent(
    override val json: String,
    override val headers: Map<String, String>,
    private val dataCompressor: IDataCompressor
) : RequestContent {

    private val encodedHeaderKeys = listOf("DeviceId", "PreviousDeviceId", "UserId", "PreviousUserId")

    override val encodedHeaders: Map<String, String>
        get() = headers.mapValues { headerPair ->
            if (encodedHeaderKeys.contains(headerPair.key)) {
                // Base64.DEFAULT breaks long output into lines and ends it with a newline, which
                // the replace removes so the value fits on one header line; for example "ab"
                // becomes "YWI=".
                try {
                    Base64.encodeToString(
                        headerPair.value.toByteArray(),
                        Base64.DEFAULT
                    )
                } catch (e: UnsupportedEncodingException) {
                    Logger.error("", e)
                    null
                }?.replace("\n", "") ?: run {
                    Logger.error("Can't encode header to base64 string [${headerPair.value}]")
                    headerPair.value
                }
            } else {
                headerPair.value
            }
        }

    override val body: ContentPayload
        get() {
            val payload = CompressibleContentPayload(
                dataCompressor,
                json.toByteArray(),
                "application/json"
            )
            if (payload.error == null) {
                try {
                    payload.contentType = "application/json"
                } catch (e: Exception) {
                    payload.error = "Failed to encrypt JSON object"
                }
            }
            // On compression failure the uncompressed JSON is kept and the error recorded
            if (payload.error == null) {
                try {
                    // The content type changes to zstd only after compressData returns, so a
                    // failed compression still reports application/json.
                    val compressed = payload.dataCompressor.compressData(payload.data, 4)
                    payload.contentType = "application/zstd"
                    payload.data = compressed
                } catch (e: Exception) {
                    payload.error = "Failed to compress JSON object"
                }
            }
            return payload
        }

    /**
     * Only the JSON text is checked, so content with headers but an empty body still counts as
     * empty.
     */
    override fun isEmpty(): Boolean = json.isEmpty()
}
