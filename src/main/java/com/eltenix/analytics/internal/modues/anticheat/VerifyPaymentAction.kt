/*
 * Runs one payment verification as a no-argument function. It packs the stored receipt, signature
 * and public key into a Receipt, asks the holder's service for a status, and passes that status to
 * the callback. When the holder has no service yet, it logs an SDK-not-initialized error and
 * instead reports ReceiptInternalError with a null second field, so the caller still gets a
 * response.
 */
package com.eltenix.analytics.internal.modues.anticheat

import com.eltenix.analytics.external.anticheat.DTDReceiptStatus
import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.logger.Logger

internal class VerifyPaymentAction(
    private val holder: AntiCheatHolder,
    private val callback: (DTDVerifyResponse) -> Unit,
    private val receipt: String,
    private val signature: String,
    private val publicKey: String
) : () -> Unit {
    override fun invoke() {
        if (holder.service != null) {
            val ui = Receipt(receipt = receipt, signature = signature, publicKey = publicKey)
            holder.service?.let { callback.invoke(it.receiveReceiptStatus(ui)) }
        } else {
            Logger.error(
                "In the verifyPayment method an error has occurred: The SDK is not initialized yet!",
                null
            )
            callback.invoke(DTDVerifyResponse(DTDReceiptStatus.ReceiptInternalError, null))
        }
    }
}
