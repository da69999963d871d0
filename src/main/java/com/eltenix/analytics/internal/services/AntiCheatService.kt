package com.eltenix.analytics.internal.services

import com.eltenix.analytics.external.anticheat.DTDReceiptStatus
import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.backend.repository.BackendMessage
import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.modues.anticheat.Receipt
import org.json.JSONObject

/**
 * Sends the receipt as {"platform", "receipt", "signature", "publicKey"} to the backend's payment
 * verification.
 */
internal class AntiCheatService(private val factory: ServicesFactory) : IAntiCheatService {

    override fun receiveReceiptStatus(receipt: Receipt): DTDVerifyResponse =
        try {
            val body = JSONObject().apply {
                put("platform", receipt.platform)
                put("receipt", receipt.receipt)
                put("signature", receipt.signature)
                put("publicKey", receipt.publicKey)
            }
            factory.backend.verifyPayment(factory.appId, BackendMessage(body.toString(), factory.projectService.identifiers))
        } catch (e: Exception) {
            Logger.error("The receipt could not be sent for verification", e)
            DTDVerifyResponse(DTDReceiptStatus.ReceiptInternalError, null)
        }
}
