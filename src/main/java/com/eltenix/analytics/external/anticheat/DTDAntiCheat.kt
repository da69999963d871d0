package com.eltenix.analytics.external.anticheat

import com.eltenix.analytics.internal.modues.anticheat.AntiCheatHolder
import com.eltenix.analytics.internal.modues.anticheat.VerifyPaymentAction
import com.eltenix.analytics.internal.queue.QueueManager

/**
 * Verifies purchase receipts through the backend.
 */
object DTDAntiCheat {

    /**
     * The start sets its service; until then a verification answers ReceiptInternalError.
     */
    internal val holder = AntiCheatHolder()

    /**
     * Queues the verification of a Google Play receipt; the callback gets the answer on the SDK's
     * background queue.
     */
    fun verifyPayment(
        receipt: String,
        signature: String,
        publicKey: String,
        callback: (DTDVerifyResponse) -> Unit
    ) {
        QueueManager.runIncoming(VerifyPaymentAction(holder, callback, receipt, signature, publicKey))
    }
}
