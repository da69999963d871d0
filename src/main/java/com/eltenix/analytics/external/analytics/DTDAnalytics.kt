/*
 * Hands the game's analytics calls to the analytics facade that Core holds. Almost every method
 * wraps its arguments in a task object and passes it to QueueManager.runIncoming, so the work
 * happens later on the SDK's queue rather than in the caller's thread. Getters give no return
 * value and instead pass their answer to a callback when their task runs. virtualCurrencyPayment
 * and sendBufferedEvents are the exceptions: they call the facade directly.
 */
package com.eltenix.analytics.external.analytics

import android.content.Context
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.domain.events.correncyPayment.PaymentType
import com.eltenix.analytics.internal.modues.analytics.AdImpressionTask
import com.eltenix.analytics.internal.modues.analytics.CurrencyAccrualTask
import com.eltenix.analytics.internal.modues.analytics.CurrencyPaymentTask
import com.eltenix.analytics.internal.modues.analytics.CurrentBalanceTask
import com.eltenix.analytics.internal.modues.analytics.CustomEventTask
import com.eltenix.analytics.internal.modues.analytics.FinishProgressionTask
import com.eltenix.analytics.internal.modues.analytics.GetCurrentLevelTask
import com.eltenix.analytics.internal.modues.analytics.GetDeviceIdTask
import com.eltenix.analytics.internal.modues.analytics.GetObfuscatedAccountIdTask
import com.eltenix.analytics.internal.modues.analytics.GetSdkVersionAction
import com.eltenix.analytics.internal.modues.analytics.GetTrackingAvailabilityAction
import com.eltenix.analytics.internal.modues.analytics.GetUserIdAction
import com.eltenix.analytics.internal.modues.analytics.IsRestoreTransactionHistoryRequiredAction
import com.eltenix.analytics.internal.modues.analytics.LevelUpAction
import com.eltenix.analytics.internal.modues.analytics.ReferrerAction
import com.eltenix.analytics.internal.modues.analytics.ReplaceUserIdAction
import com.eltenix.analytics.internal.modues.analytics.SetCurrentLevelAction
import com.eltenix.analytics.internal.modues.analytics.SetTrackingAvailabilityAction
import com.eltenix.analytics.internal.modues.analytics.SetUserIdAction
import com.eltenix.analytics.internal.modues.analytics.SocialNetworkConnectAction
import com.eltenix.analytics.internal.modues.analytics.SocialNetworkPostTask
import com.eltenix.analytics.internal.modues.analytics.StartProgressionTask
import com.eltenix.analytics.internal.modues.analytics.SubscriptionHistoryTask
import com.eltenix.analytics.internal.modues.analytics.TutorialTask
import com.eltenix.analytics.internal.queue.QueueManager

/**
 * The SDK's analytics calls. Each call is queued as its task; before initialize the tasks only
 * log and the getters answer their fallbacks.
 */
object DTDAnalytics {
    /**
     * This is a getter, not a stored value, so Core.analyticsFacade is read again on each call.
     * Each task captures the facade Core holds when the public method is called, not when the task
     * later runs.
     */
    private val facade get() = Core.analyticsFacade

    /**
     * The same start as initializeWithAbTests, except that it passes a null listener to
     * Core.initialize, so no A/B test results are reported to the app.
     */
    fun initialize(appKey: String, context: Context) = Core.initialize(appKey, context, null)

    /**
     * Starts the SDK with A/B tests, whose results go to listener.
     */
    fun initializeWithAbTests(appKey: String, context: Context, listener: DTDRemoteConfigListener) =
        Core.initialize(appKey, context, listener)

    /**
     * The arguments go into the task exactly as given; this method checks none of them.
     */
    fun adImpression(network: String, revenue: Double, placement: String, unit: String) =
        QueueManager.runIncoming(AdImpressionTask(facade, network, revenue, placement, unit))

    /**
     * The accrual type is passed as the enum. Its stored value (Earned 0, Bought 1) comes from
     * DTDAccrualType.
     */
    fun currencyAccrual(currencyName: String, amount: Int, source: String, accrualType: DTDAccrualType) =
        QueueManager.runIncoming(CurrencyAccrualTask(facade, currencyName, amount, source, accrualType))

    /**
     * Real and subscription payments share CurrencyPaymentTask and differ only in the PaymentType
     * passed: Real here, Subscription in subscriptionPayment.
     */
    fun realCurrencyPayment(productId: String, amount: Double, currencyCode: String, receipt: String) =
        QueueManager.runIncoming(CurrencyPaymentTask(facade, PaymentType.Real, productId, amount, currencyCode, receipt))

    fun subscriptionPayment(productId: String, amount: Double, currencyCode: String, receipt: String) =
        QueueManager.runIncoming(CurrencyPaymentTask(facade, PaymentType.Subscription, productId, amount, currencyCode, receipt))

    fun currentBalance(balance: Map<String, Long>) = QueueManager.runIncoming(CurrentBalanceTask(facade, balance))

    fun customEvent(eventName: String, parameters: DTDCustomEventParameters) =
        QueueManager.runIncoming(CustomEventTask(facade, eventName, parameters))

    /**
     * StartProgressionTask takes the parameters before the event name, the reverse of this
     * method's order. FinishProgressionTask below does the same.
     */
    fun startProgressionEvent(eventName: String, parameters: DTDStartProgressionEventParameters) =
        QueueManager.runIncoming(StartProgressionTask(facade, parameters, eventName))

    fun finishProgressionEvent(eventName: String, parameters: DTDFinishProgressionEventParameters) =
        QueueManager.runIncoming(FinishProgressionTask(facade, parameters, eventName))

    /**
     * The callback does not run before this method returns. It runs when the task is reached on
     * the queue, so a caller needing the level must wait for it, as the example's drain does.
     */
    fun getCurrentLevel(callback: (Int) -> Unit) = QueueManager.runIncoming(GetCurrentLevelTask(facade, callback))

    fun getDeviceId(callback: (String) -> Unit) = QueueManager.runIncoming(GetDeviceIdTask(facade, callback))

    fun getObfuscatedAccountId(callback: (String) -> Unit) =
        QueueManager.runIncoming(GetObfuscatedAccountIdTask(facade, callback))

    fun getSDKVersion(callback: (String) -> Unit) = QueueManager.runIncoming(GetSdkVersionAction(facade, callback))

    fun getTrackingAvailability(callback: (Boolean) -> Unit) =
        QueueManager.runIncoming(GetTrackingAvailabilityAction(facade, callback))

    fun getUserId(callback: (String) -> Unit) = QueueManager.runIncoming(GetUserIdAction(facade, callback))

    /**
     * Like the other getters, this answers only through the callback, on the SDK's queue.
     */
    fun isRestoreTransactionHistoryRequired(callback: (Boolean) -> Unit) =
        QueueManager.runIncoming(IsRestoreTransactionHistoryRequiredAction(facade, callback))

    /**
     * The level and the balance map are handed to the task together as one queued call.
     */
    fun levelUp(level: Int, balance: Map<String, Long>) = QueueManager.runIncoming(LevelUpAction(facade, level, balance))

    fun referrer(utmData: Map<DTDReferralProperty, String>) = QueueManager.runIncoming(ReferrerAction(facade, utmData))

    /**
     * Both ids are passed to the task unchanged; nothing here compares them or checks that they
     * are set.
     */
    fun replaceUserId(fromUserId: String, toUserId: String) =
        QueueManager.runIncoming(ReplaceUserIdAction(facade, fromUserId, toUserId))

    fun setCurrentLevel(level: Int) = QueueManager.runIncoming(SetCurrentLevelAction(facade, level))

    fun setUserId(userId: String) = QueueManager.runIncoming(SetUserIdAction(facade, userId))

    fun setTrackingAvailability(enabled: Boolean) = QueueManager.runIncoming(SetTrackingAvailabilityAction(facade, enabled))

    fun socialNetworkConnect(network: DTDSocialNetwork) = QueueManager.runIncoming(SocialNetworkConnectAction(facade, network))

    fun socialNetworkPost(network: DTDSocialNetwork, reason: String) =
        QueueManager.runIncoming(SocialNetworkPostTask(facade, network, reason))

    fun subscriptionHistory(purchases: List<String>) = QueueManager.runIncoming(SubscriptionHistoryTask(facade, purchases))

    fun tutorial(step: Int) = QueueManager.runIncoming(TutorialTask(facade, step))

    /**
     * This call is not queued. It runs on the caller's thread straight away, so it reads the
     * facade now and is not ordered after tasks that are still waiting in the queue.
     */
    fun virtualCurrencyPayment(purchaseId: String, purchaseType: String, amount: Int, resources: Map<String, Int>) =
        facade.logVirtualCurrencyPayment(purchaseId, purchaseType, amount, resources)

    /**
     * This also calls the facade directly, not through the queue. The example drains the queue
     * before and after calling it so that earlier tasks have run by then.
     */
    fun sendBufferedEvents() = facade.sendBufferedEvents()
}
