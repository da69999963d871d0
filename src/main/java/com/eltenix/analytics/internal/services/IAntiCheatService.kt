package com.eltenix.analytics.internal.services

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.modues.anticheat.Receipt

/**
 * Verifies purchase receipts with the backend.
 */
internal interface IAntiCheatService {
    /**
     * The backend's verdict on the receipt; called on the incoming queue, it waits for the answer.
     */
    fun receiveReceiptStatus(receipt: Receipt): DTDVerifyResponse
}
