/*
 * Talks to the analytics backend over HTTP. Each public method POSTs to its own /v2 path under
 * getBaseUrl, sets appId as a query parameter, and sends a body that ContentBuilder builds from
 * the message's data and identifiers. The INetwork response is then matched on its Response
 * variant and turned into the caller's result type, so network and HTTP failures come back as
 * sentinel objects rather than exceptions. Successful bodies for config, identification,
 * experiments and offers go to BackendJsonParser, while messaging categories and receipt
 * verification are parsed here with org.json. fetchMessagingConfig lets its own parse errors
 * escape, whereas verifyPayment catches them.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.external.anticheat.DTDReceiptStatus
import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.backend.BackendConfig
import com.eltenix.analytics.internal.backend.ConfigErr
import com.eltenix.analytics.internal.backend.ConfigNoConnection
import com.eltenix.analytics.internal.backend.repository.Outcome.OutcomeError
import com.eltenix.analytics.internal.backend.repository.Outcome.OutcomeOk
import com.eltenix.analytics.internal.backend.repository.contentbuilder.ContentBuilder
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.modues.messaging.objects.MessagingButton
import com.eltenix.analytics.internal.modues.messaging.objects.MessagingCategory
import com.eltenix.analytics.internal.modues.messaging.objects.MessagingCategoryList
import com.eltenix.analytics.internal.network.INetwork
import com.eltenix.analytics.internal.network.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds only immutable dependencies, so calls share no mutable state. customUrl defaults to empty,
 * which makes getBaseUrl fall back to its built-in gateway.
 */
internal class BackendApiClient(
    private val network: INetwork,
    private val contentBuilder: ContentBuilder,
    private val jsonParser: BackendJsonParser, private val customUrl: String = ""
) : BackendRepository {

    /**
     * Uploads one report and counts only ResponseResult as success. Every other variant becomes
     * OutcomeError, and HTTP and read failures are logged with reportUuid so a log line can be
     * matched to its report.
     */
    override fun sendReport(appId: String, message: BackendMessage, reportUuid: String): Outcome {
        val reportUrl = "${getBaseUrl()}/v2/analytics/report"
        val requestBuilder = network.post(reportUrl).apply {
            setQueryParam("appId", appId)
            val data = contentBuilder.build(message.data, message.identifiers)
            setContent(data)
            // Passes reportUuid to the request builder as its identifier, the same value that
            // appears in the error logs below.
            setRequestIdentifier(reportUuid)
        }
        val response = requestBuilder.build().send()
        return when (response) {
            is Response.ResponseResult -> {
                OutcomeOk
            }

            is Response.ResponseError -> {
                Logger.error(
                    "Failed to send Report [$reportUuid] with status code: ${response.responseCode} ${response.responseMessage}"
                )
                OutcomeError
            }

            is Response.ResponseDataReadError -> {
                Logger.error(
                    "Report [$reportUuid] submission failed: ${response.message}"
                )
                OutcomeError
            }

            else -> OutcomeError
        }
    }

    /**
     * Parses the body inline: each entry of pushCategories.categories becomes one
     * MessagingCategory, holding its buttons in order. Missing keys or wrong types throw
     * JSONException to the caller, while every non-success response yields an empty list instead.
     */
    @Throws(JSONException::class)
    override fun fetchMessagingConfig(
        appId: String,
        message: BackendMessage
    ): MessagingCategoryList {
        val configUrl = "${getBaseUrl()}/v2/messaging/config"
        val requestBuilder = network.post(configUrl).apply {
            setQueryParam("appId", appId)
            val contentToSend = contentBuilder.build(
                message.data,
                message.identifiers
            )
            setContent(contentToSend)
        }
        val response = requestBuilder.build()
            .send()

        return when (response) {
            is Response.ResponseResult -> {
                val result = MessagingCategoryList()
                val root = JSONObject(response.result)
                val pushInfo = root.getJSONObject("pushCategories")
                // Reading version throws JSONException when the key is absent or not convertible
                // to a long, so a body without it is rejected.
                pushInfo.getLong("version")
                val categories = pushInfo.getJSONArray("categories")
                for (i in 0 until categories.length()) {
                    val categoryObject = categories.getJSONObject(i)
                    val id = categoryObject.getString("id")
                    val buttons = categoryObject.getJSONArray("buttons")
                    val buttonList = ArrayList<MessagingButton>()
                    for (j in 0 until buttons.length()) {
                        // A button entry that is not a JSON object makes this cast throw
                        // ClassCastException rather than JSONException.
                        val buttonObject = buttons[j] as JSONObject
                        val buttonId = buttonObject.getString("id")
                        val activationMode = buttonObject.getString("activationMode")
                        val text = buttonObject.getString("text")
                        buttonList.add(MessagingButton(buttonId, activationMode, text))
                    }
                    // Example: categories
                    // [{"id":"a","buttons":[{"id":"b","activationMode":"m","text":"t"}]}] produce
                    // one category "a" holding one button "b".
                    result.items.add(MessagingCategory(id, buttonList))
                }
                result
            }

            is Response.ResponseConnectionNull -> MessagingCategoryList()
            is Response.ResponseDataReadError -> MessagingCategoryList()
            is Response.ResponseError -> MessagingCategoryList()
            else -> MessagingCategoryList()
        }
    }

    /**
     * Returns the parsed config on success. Connection-null, read-error and HTTP-error responses
     * all become ConfigNoConnection, and only HTTP errors are logged. Any other variant becomes
     * ConfigErr.
     */
    override fun fetchConfig(appId: String, message: BackendMessage): BackendConfig {
        val configUrl = "${getBaseUrl()}/v2/analytics/config"
        val requestBuilder = network.post(configUrl).apply {
            setQueryParam("appId", appId)
            val contentToSend = contentBuilder.build(
                message.data,
                message.identifiers
            )
            setContent(contentToSend)
        }
        val response = requestBuilder.build()
            .send()

        return when (response) {
            is Response.ResponseResult -> {
                jsonParser.parseConfig(response.result)
            }

            is Response.ResponseConnectionNull -> ConfigNoConnection
            is Response.ResponseDataReadError -> ConfigNoConnection
            is Response.ResponseError -> {
                Logger.error("${response.responseCode} ${response.responseMessage}")
                ConfigNoConnection
            }

            else -> ConfigErr
        }
    }

    /**
     * Success goes through jsonParser. DoNotRetryIdentification, read errors and HTTP errors each
     * get a dedicated outcome, and anything else, including ResponseConnectionNull, becomes
     * IdentificationUnknown.
     */
    override fun identify(appId: String, message: BackendMessage): BackendResult {
        val identificationUrl = "${getBaseUrl()}/v2/analytics/identification"
        val requestBuilder = network.post(identificationUrl).apply {
            setQueryParam("appId", appId)
            setContent(contentBuilder.build(message.data, message.identifiers))
        }
        val response = requestBuilder.build()
            .send()

        return when (response) {
            is Response.ResponseResult -> {
                jsonParser.parseIdentification(response.result)
            }

            is Response.DoNotRetryIdentification -> IdentificationDoNotRetry
            is Response.ResponseDataReadError -> IdentificationReadError
            is Response.ResponseError -> IdentificationError(
                response.responseCode,
                response.responseMessage
            )

            else -> IdentificationUnknown
        }
    }

    /**
     * Success is parsed by jsonParser. Do-not-retry, read-error, connection-null and HTTP-error
     * responses all collapse into ExperimentsNoConnection, with only HTTP errors logged, and
     * unlisted variants give ExperimentsUnknown.
     */
    override fun fetchExperiments(appId: String, message: BackendMessage): ExperimentsResult {
        val experimentsUrl = "${getBaseUrl()}/v2/remoteconfig/experiments"
        val requestBuilder = network.post(experimentsUrl).apply {
            setQueryParam("appId", appId)
            setContent(
                contentBuilder.build(
                    message.data,
                    message.identifiers
                )
            )
        }
        val response = requestBuilder.build()
            .send()

        return when (response) {
            is Response.ResponseResult -> {
                jsonParser.parseExperiments(response.result)
            }

            is Response.DoNotRetryIdentification -> ExperimentsNoConnection
            is Response.ResponseDataReadError -> ExperimentsNoConnection
            is Response.ResponseConnectionNull -> ExperimentsNoConnection
            is Response.ResponseError -> {
                Logger.error("${response.responseCode} ${response.responseMessage}")
                ExperimentsNoConnection
            }

            else -> ExperimentsUnknown
        }
    }

    /**
     * Uses the same mapping as fetchExperiments, except that DoNotRetryIdentification is not
     * listed. It therefore falls through to RemoteConfigOfferUnknown along with any other unlisted
     * variant.
     */
    override fun fetchOffer(appId: String, message: BackendMessage): BaseRecord {
        val offerUrl = "${getBaseUrl()}/v2/remoteconfig/offer"
        val requestBuilder = network.post(offerUrl).apply {
            setQueryParam("appId", appId)
            setContent(
                contentBuilder.build(
                    message.data,
                    message.identifiers
                )
            )
        }
        val response = requestBuilder.build()
            .send()

        return when (response) {
            is Response.ResponseResult -> {
                jsonParser.parseOffer(response.result)
            }

            is Response.ResponseDataReadError -> OfferNoConnection
            is Response.ResponseConnectionNull -> OfferNoConnection
            is Response.ResponseError -> {
                Logger.error("${response.responseCode} ${response.responseMessage}")
                OfferNoConnection
            }

            else -> RemoteConfigOfferUnknown
        }
    }

    /**
     * Verifies a purchase receipt. The try block turns any exception from sending or from parsing
     * the reply into ReceiptInternalError, so neither step throws to the caller.
     */
    override fun verifyPayment(appId: String, message: BackendMessage): DTDVerifyResponse {
        val url = "${getBaseUrl()}/v2/verify/payment"
        val requestBuilder = network.post(url).apply {
            setQueryParam("appId", appId)
            setContent(contentBuilder.build(message.data, message.identifiers))
        }
        val request = requestBuilder.build()
        return try {
            val requestResult = request.send()
            if (requestResult is Response.ResponseResult) {
                val root = JSONObject(requestResult.result)
                // Example: {"status":1,"verificationResult":null} yields ReceiptNotValid with an
                // empty verificationResult, because isNull is true both for a JSON null and for a
                // missing key.
                val status = root.getLong("status")
                val message =
                    if (root.isNull("verificationResult"))
                        ""
                    else
                        root.getString("verificationResult")
                DTDVerifyResponse(
                    receiptStatus = when (status) {
                        0L -> DTDReceiptStatus.ReceiptValid
                        1L -> DTDReceiptStatus.ReceiptNotValid
                        2L -> DTDReceiptStatus.ReceiptServerError
                        else -> DTDReceiptStatus.ReceiptServerError
                    },
                    verificationResult = message
                ).also {
                    Logger.info("[Backend Module] Receipt verification result: \n\t$it", null)
                }
            } else if (requestResult is Response.ResponseError) {
                // An HTTP error response maps to ReceiptServerError with no result text, whereas
                // connection or read failures take the else branch to ReceiptInternalError.
                Logger.error(
                    "[Backend Module] Failed to send receipt, status code: ${requestResult.responseCode}",
                    null
                )
                DTDVerifyResponse(DTDReceiptStatus.ReceiptServerError, null)
            } else {
                Logger.error("[Backend Module] Failed to send receipt")
                DTDVerifyResponse(DTDReceiptStatus.ReceiptInternalError, null)
            }
        } catch (e: Exception) {
            // Reached for JSON failures, such as a missing status field, and for exceptions thrown
            // by send.
            Logger.error("[Backend Module] Can't build request for verification of receipt. Error:", e)
            DTDVerifyResponse(DTDReceiptStatus.ReceiptInternalError, null)
        }
    }

    /**
     * Resolves the host part shared by every endpoint; each method appends its own /v2 path to it.
     */
    private fun getBaseUrl(): String {
        // Without a custom URL the default gateway is used
        val baseUrl = if (customUrl.isNotEmpty()) customUrl else "https://statgw.eltenix.com"
        val urlPrefix = ""
        return if (urlPrefix.isNotEmpty()) urlPrefix + baseUrl else baseUrl
    }
}
