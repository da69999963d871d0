/*
 * Declares the operations that the task classes call on the service held by AnalyticsFacade. These
 * cover sending events and resources, reading values through callbacks, setting user and level
 * state, and starting or stopping activity. The shown tasks call a send method only after
 * ValidatorRules returns a non-null result and the exclusion check passes. When the service is
 * absent, the tasks report the call instead of reaching this interface.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.domain.events.Resources
import com.eltenix.analytics.internal.domain.events.correncyPayment.PaymentType
import com.eltenix.analytics.internal.validator.PaymentData
import com.eltenix.analytics.internal.validator.SocialNetworkPostData
import com.eltenix.analytics.internal.validator.ValidateAdImpressionData
import org.json.JSONObject

/**
 * Backend operations used by [AnalyticsFacade].
 */
internal interface AnalyticsBackend {
    // ── Event / resource sending ───────────────────────────────────────────────
    fun sendTutorial(step: Int)
    fun sendLevelEvent(level: Int, resources: Resources)
    fun sendCurrentBalance(balances: Resources)
    fun sendCurrencyPayment(data: PaymentData, paymentType: PaymentType)
    fun sendSocialNetworkPost(data: SocialNetworkPostData)
    fun sendAdImpression(data: ValidateAdImpressionData)
    /**
     * The amount is a Long here, so CurrencyAccrualTask widens its Int amount before the call.
     */
    fun sendCurrencyAccrual(
        currencyName: String,
        amount: Long,
        source: String,
        accrualType: DTDAccrualType
    )
    /**
     * FinishProgressionTask passes both the name and the parameters from its validation result,
     * which was built from a clone() of the caller's parameters.
     */
    fun sendFinishProgressionEvent(
        eventName: String,
        parameters: DTDFinishProgressionEventParameters
    )
    /**
     * StartProgressionTask passes its own eventName unchanged, together with the parameters that
     * validation returned.
     */
    fun sendStartProgressionEvent(
        eventName: String,
        parameters: DTDStartProgressionEventParameters
    )
    fun socialNetworkConnect(socialNetwork: String)
    fun sendVirtualCurrencyPayment(
        purchaseId: String,
        purchaseType: String,
        amount: Long,
        resources: Resources
    )
    fun sendCustomEvent(name: String, parameters: Map<String, Any?>)
    /**
     * SubscriptionHistoryTask supplies this list already converted to JSON objects by validation.
     */
    fun sendSubscriptionHistory(history: List<JSONObject>)
    fun sendReferralProperties(properties: Map<DTDReferralProperty, String>)

    // ── Async data accessors ───────────────────────────────────────────────────
    fun getDeviceId(callback: (String) -> Unit)
    /**
     * GetCurrentLevelTask calls this only when the service is set; otherwise it passes 0 to the
     * callback itself.
     */
    fun getCurrentLevel(callback: (Int) -> Unit)
    fun getObfuscatedAccountId(callback: (String) -> Unit)
    fun isRestoreTransactionHistoryRequired(callback: (Boolean) -> Unit)
    fun getTrackingAvailability(callback: (Boolean) -> Unit)
    fun getUserId(callback: (String) -> Unit)
    val storedCount: Int

    // Setters
    fun setTrackingAvailability(enabled: Boolean)

    fun setCurrentLevel(level: Int)
    fun setUserId(id: String)
    fun replaceUserId(fromUserId: String, toUserId: String)
    fun getSdkVersion(callback: (String) -> Unit)

    // ── Activity management ────────────────────────────────────────────────────
    fun startActivity()
    fun sendBufferedEvents()

    fun stopActivity()
}
