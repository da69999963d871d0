/*
 * Checks the status codes DTDAntiCheatUnreal.verifyPayment hands its callback, with receipts
 * signed by an RSA key pair made per test instance. NAME_ASCENDING makes
 * receiptStatusesFollowTheStartAndTheBackend run before
 * verifyPaymentSendsTheReceiptAndAnswersValid, so its first call meets an SDK not yet started.
 */
package com.eltenix.analytics

import com.eltenix.analytics.unrealwrapper.DTDAntiCheatUnreal
import org.junit.Assert.assertEquals
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

/**
 * By name, so that receiptStatuses... runs first, while the SDK of this JVM is not started yet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class AntiCheatTest {
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    /**
     * Base64 of the public key's standard encoded form, the text the wrapper takes as its key.
     */
    private val publicKey = Base64.getEncoder().encodeToString(keys.public.encoded)

    /**
     * Signs the text's UTF-8 bytes with SHA1withRSA and returns the signature in Base64.
     */
    private fun sign(text: String): String = Signature.getInstance("SHA1withRSA").run {
        initSign(keys.private)
        update(text.toByteArray())
        Base64.getEncoder().encodeToString(sign())
    }

    /** The verification result and the status value the wrapper's callback gets. */
    private fun verify(receipt: String, signature: String, key: String): Pair<String?, Long>? =
        SdkTestSupport.answer { cb -> DTDAntiCheatUnreal.verifyPayment(receipt, signature, key) { result, status -> cb(result to status) } }

    @Test
    fun receiptStatusesFollowTheStartAndTheBackend() {
        val receipt = """{"orderId":"GPA.2"}"""
        // Before start: null result and status 3.
        assertEquals(null to 3L, verify(receipt, sign(receipt), publicKey))

        SdkTestSupport.start()
        // A signature over other text fails: empty result and status 1.
        assertEquals("" to 1L, verify(receipt, sign("another receipt"), publicKey))
        SdkTestSupport.server.failWith = 500
        try {
            // A backend error 500 with a valid signature: null result and status 2.
            assertEquals(null to 2L, verify(receipt, sign(receipt), publicKey))
        } finally {
            SdkTestSupport.server.failWith = null
        }
    }

    @Test
    fun verifyPaymentSendsTheReceiptAndAnswersValid() {
        SdkTestSupport.start()
        val receipt = """{"orderId":"GPA.1"}"""
        val signature = sign(receipt)
        // A valid receipt answers its orderId with status 0, and the request body carries
        // platform, receipt, signature and key unchanged.
        assertEquals("GPA.1" to 0L, verify(receipt, signature, publicKey))
        val body = SdkTestSupport.server.requests.last { it.path == "/v2/verify/payment" }.body!!
        assertEquals(listOf("android", receipt, signature, publicKey),
            listOf("platform", "receipt", "signature", "publicKey").map(body::getString))
    }
}
