/*
 * Reports a real-currency or subscription payment as a no-argument function, with the branch
 * chosen by paymentType. Without a service, the task reports not-initialized under a name specific
 * to the type. With a service, each type validates under its own label and checks its own
 * exclusion key. Both types then send through the same backend method, with the type attached.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.domain.events.correncyPayment.PaymentType
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class CurrencyPaymentTask(
    private val owner: AnalyticsFacade,
    private val paymentType: PaymentType,
    private val productId: String,
    private val amount: Double,
    private val currencyCode: String,
    private val receipt: String
) : () -> Unit {
    override fun invoke() {
        val service = owner.service
        if (service == null) {
            // Keeping separate names in the not-initialized report lets real and subscription
            // calls be told apart.
            when (paymentType) {
                PaymentType.Real -> owner.reportNotInitialized("realCurrencyPayment")
                PaymentType.Subscription -> owner.reportNotInitialized("subscriptionPayment")
            }
        } else {
            when (paymentType) {
                PaymentType.Real -> {
                    // The first argument labels the validation for real payments; the product,
                    // amount, currency code and receipt are checked the same way in both branches.
                    ValidatorRules.validateCurrencyPayment(
                        "RealCurrencyPayment",
                        productId,
                        amount,
                        currencyCode,
                        receipt
                    )?.let {
                        if (!Validator.isExcluded("rp", null)) {
                            service.sendCurrencyPayment(it, paymentType)
                        }
                    }
                }
                PaymentType.Subscription -> {
                    // Only the label and the exclusion key differ from the real-payment branch, so
                    // a change to one branch usually needs the same change in the other.
                    ValidatorRules.validateCurrencyPayment(
                        "SubscriptionPayment",
                        productId,
                        amount,
                        currencyCode,
                        receipt
                    )?.let {
                        if (!Validator.isExcluded("sbs", null)) {
                            service.sendCurrencyPayment(it, paymentType)
                        }
                    }
                }
            }
        }
    }
}
