/*
 * Turns one receipt into a single backend verification call and returns the backend's verdict
 * unchanged, storing nothing.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.backend.repository.BackendMessage
import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.modues.anticheat.Receipt
import org.json.JSONObject

/**
 * Sends the receipt as {"platform", "receipt", "signature", "publicKey"} to the backend's payment
 * verification.
 */
internal class AntiCheatService(private val factory: ServicesFactory) : IAntiCheatService {

    /**
     * The call is synchronous: the result is whatever factory.backend.verifyPayment returns for
     * factory.appId, with the project identifiers sent beside the JSON body.
     */
    override fun receiveReceiptStatus(receipt: Receipt): DTDVerifyResponse {
        val body = JSONObject().apply {
            put("platform", receipt.platform)
            put("receipt", receipt.receipt)
            put("signature", receipt.signature)
            put("publicKey", receipt.publicKey)
        }
        // No retry or error mapping happens here.
        return factory.backend.verifyPayment(factory.appId, BackendMessage(body.toString(), factory.projectService.identifiers))
    }
}
