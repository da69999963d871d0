package com.eltenix.analytics.internal.network

import com.eltenix.analytics.internal.logger.Logger
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends requests over HttpURLConnection.
 */
internal class HttpNetwork : INetwork {

    override fun post(url: String): RequestBuilder = RequestBuilder(url, this::execute)

    /**
     * Headers are the content's encodedHeaders (X-Id-Encoding declares the ids base64). The body
     * is read once, since each read compresses again. Failing to connect or write gives
     * ResponseConnectionNull; failing to read gives ResponseDataReadError.
     */
    private fun execute(request: Request): Response {
        val connection = try {
            URL(request.url).openConnection() as HttpURLConnection
        } catch (e: Exception) {
            Logger.warning("[Network] Can't open a connection to ${request.url}", e)
            return Response.ResponseConnectionNull
        }
        try {
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = CONNECT_TIMEOUT_MS
                connection.readTimeout = READ_TIMEOUT_MS
                request.content?.encodedHeaders?.forEach { (name, value) ->
                    connection.setRequestProperty(name, value)
                }
                request.requestId?.let { connection.setRequestProperty(REQUEST_ID_HEADER, it) }
                val payload = request.content?.body
                val bytes = payload?.bytes
                if (payload != null && bytes != null) {
                    connection.setRequestProperty("Content-Type", payload.contentType)
                    // Streamed, so the body really leaves while writing, not at the first read.
                    connection.setFixedLengthStreamingMode(bytes.size)
                }
                connection.connect()
                bytes?.let { body -> connection.outputStream.use { it.write(body) } }
            } catch (e: Exception) {
                // IOException, or e.g. a SecurityException without the INTERNET permission.
                Logger.warning("[Network] Can't send the request to ${request.url}", e)
                return Response.ResponseConnectionNull
            }
            return try {
                val code = connection.responseCode
                if (code in 200..299) {
                    val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    Response.ResponseResult(text)
                } else {
                    Response.ResponseError(code, connection.responseMessage)
                }
            } catch (e: ConnectException) {
                // A reused keep-alive connection can defer the refusal to the first read.
                Logger.warning("[Network] Can't connect to ${request.url}", e)
                Response.ResponseConnectionNull
            } catch (e: IOException) {
                Logger.warning("[Network] Can't read the answer of ${request.url}", e)
                Response.ResponseDataReadError(e.message)
            }
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val REQUEST_ID_HEADER = "X-Request-Id"
        const val CONNECT_TIMEOUT_MS = 15_000
        const val READ_TIMEOUT_MS = 30_000
    }
}
