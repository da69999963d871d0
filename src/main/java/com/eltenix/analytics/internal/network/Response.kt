package com.eltenix.analytics.internal.network

/**
 * What a request gave back; BackendApiClient maps each variant to its call's result.
 */
internal sealed class Response {
    /**
     * A 2xx answer with its body text.
     */
    data class ResponseResult(val result: String) : Response()

    /**
     * A non-2xx answer.
     */
    data class ResponseError(val responseCode: Int, val responseMessage: String?) : Response()

    /**
     * The connection was made but the answer could not be read.
     */
    data class ResponseDataReadError(val message: String?) : Response()

    /**
     * No connection: connecting or writing the body failed.
     */
    object ResponseConnectionNull : Response()

    /**
     * The backend asked not to repeat the identification. The HTTP transport never produces it.
     */
    object DoNotRetryIdentification : Response()
}
