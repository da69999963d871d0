package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDSocialNetwork
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.domain.events.Resources
import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONObject

/**
 * Argument checks of the public analytics calls. A null result means invalid input: the reason is
 * logged and the caller drops the call. Names must not be blank, amounts and prices must be
 * non-negative (and finite), and invalid map entries are dropped with a warning.
 */
internal object ValidatorRules {

    fun notifyThatMethodExecutionWasCanceled(methodName: String) {
        Logger.warning("The $methodName method execution was canceled")
    }

    fun validateVirtualCurrencyPayment(
        purchaseId: String,
        purchaseType: String,
        amount: Long,
        resources: Resources
    ): VirtualPaymentData? {
        val method = "virtualCurrencyPayment"
        if (purchaseId.isBlank()) return invalid(method, "the purchaseId is blank")
        if (purchaseType.isBlank()) return invalid(method, "the purchaseType is blank")
        if (amount < 0) return invalid(method, "the amount [$amount] is negative")
        val bounded = validResources(method, resources.resources)
        if (bounded.isEmpty()) return invalid(method, "there are no valid resources")
        return VirtualPaymentData(purchaseId, purchaseType, Resources(bounded))
    }

    fun validateAdImpression(
        network: String,
        revenue: Double,
        placement: String,
        unit: String
    ): ValidateAdImpressionData? {
        val method = "adImpression"
        if (network.isBlank()) return invalid(method, "the network is blank")
        if (!isValidAmount(revenue)) return invalid(method, "the revenue [$revenue] is not a non-negative number")
        return ValidateAdImpressionData(
            network,
            revenue,
            placement.takeIf { it.isNotBlank() },
            unit.takeIf { it.isNotBlank() }
        )
    }

    fun validateCurrencyAccrual(currencyName: String, amount: Long, source: String): CurrencyAccrualData? {
        val method = "currencyAccrual"
        if (currencyName.isBlank()) return invalid(method, "the currencyName is blank")
        if (source.isBlank()) return invalid(method, "the source is blank")
        if (amount < 0) return invalid(method, "the amount [$amount] is negative")
        return CurrencyAccrualData(currencyName, source)
    }

    /**
     * The orderId is the receipt's "orderId" (a Google Play purchase JSON); a receipt that is not
     * such a JSON serves as the orderId itself.
     */
    fun validateCurrencyPayment(
        methodName: String,
        productId: String,
        price: Double,
        currencyCode: String,
        receipt: String
    ): PaymentData? {
        if (productId.isBlank()) return invalid(methodName, "the productId is blank")
        if (!isValidAmount(price)) return invalid(methodName, "the price [$price] is not a non-negative number")
        if (currencyCode.isBlank()) return invalid(methodName, "the currencyCode is blank")
        if (receipt.isBlank()) return invalid(methodName, "the receipt is blank")
        return PaymentData(orderIdOf(receipt), price, productId, currencyCode)
    }

    fun validateCurrentBalance(balance: Resources): Resources? {
        val method = "currentBalance"
        val valid = namedResources(method, balance.resources)
        if (valid.isEmpty()) return invalid(method, "the balance has no valid resources")
        return Resources(valid)
    }

    /**
     * Keeps the parameters with a non-blank name and a String, Boolean or finite Number value.
     */
    fun validateCustomEvent(eventName: String, params: Map<String, Any>): CustomEventData? {
        val method = "customEvent"
        if (eventName.isBlank()) return invalid(method, "the eventName is blank")
        val valid = params.filter { (key, value) ->
            val ok = key.isNotBlank() && when (value) {
                is String, is Boolean -> true
                is Number -> value.toDouble().let { !it.isNaN() && !it.isInfinite() }
                else -> false
            }
            if (!ok) Logger.warning("In the $method method the parameter [$key] is dropped: invalid name or value [$value]")
            ok
        }
        return CustomEventData(eventName, valid)
    }

    fun validateFinishProgressionEvent(
        eventName: String,
        parameters: DTDFinishProgressionEventParameters
    ): FinishProgressionData? {
        val method = "finishProgressionEvent"
        if (eventName.isBlank()) return invalid(method, "the eventName is blank")
        return FinishProgressionData(
            eventName,
            parameters.copy(spent = validResources(method, parameters.spent), earned = validResources(method, parameters.earned))
        )
    }

    /**
     * A blank source becomes null.
     */
    fun validateStartProgressionEvent(
        eventName: String,
        parameters: DTDStartProgressionEventParameters
    ): DTDStartProgressionEventParameters? {
        val method = "startProgressionEvent"
        if (eventName.isBlank()) return invalid(method, "the eventName is blank")
        return parameters.copy(source = parameters.source?.takeIf { it.isNotBlank() })
    }

    /**
     * The level must be within 1..Int.MAX_VALUE - 1 (as setCurrentLevel); the balance may be empty.
     */
    fun validateLevelUp(level: Int, balance: Resources): Resources? {
        val method = "levelUp"
        if (!Validator.inInterval(method, "The level argument value", level, 1, Int.MAX_VALUE - 1)) return null
        return Resources(namedResources(method, balance.resources))
    }

    /**
     * Keeps the non-blank values; none left is invalid.
     */
    fun validateReferrer(referrers: Map<DTDReferralProperty, String>): Map<DTDReferralProperty, String>? {
        val valid = referrers.filterValues { it.isNotBlank() }
        if (valid.isEmpty()) return invalid("referrer", "there are no non-blank referrer values")
        return valid
    }

    /**
     * The new id must not be blank; the previous one may be "" (the default user).
     */
    fun validateReplaceUserId(methodName: String, previousUserId: String, userId: String): ReplaceUserIdData? {
        if (userId.isBlank()) return invalid(methodName, "the new userId is blank")
        if (previousUserId.isNotEmpty() && previousUserId.isBlank()) {
            return invalid(methodName, "the previous userId is blank")
        }
        return ReplaceUserIdData(previousUserId, userId)
    }

    fun validateSocialNetworkConnect(network: DTDSocialNetwork): String? {
        if (network.value.isBlank()) return invalid("socialNetworkConnect", "the network name is blank")
        return network.value
    }

    fun validateSocialNetworkPost(network: DTDSocialNetwork, reason: String): SocialNetworkPostData? {
        val method = "socialNetworkPost"
        if (network.value.isBlank()) return invalid(method, "the network name is blank")
        if (reason.isBlank()) return invalid(method, "the reason is blank")
        return SocialNetworkPostData(network.value, reason)
    }

    /**
     * Each entry is a purchase JSON; entries that do not parse are dropped.
     */
    fun validateSubscriptionHistory(list: List<String>): List<JSONObject>? {
        return list.mapNotNull { entry ->
            try {
                JSONObject(entry)
            } catch (e: Exception) {
                Logger.warning("In the subscriptionHistory method an entry is dropped: it is not a JSON object", e)
                null
            }
        }
    }

    /**
     * Steps are positive; -1 marks the start, -2 the finish and 0 a skipped tutorial. Anything
     * below -2 is invalid.
     */
    fun validateTutorial(step: Int): Int? {
        if (step < -2) return invalid("tutorial", "the step [$step] is invalid")
        return step
    }

    /**
     * "" is valid (the default user); an id of only whitespace is not.
     */
    fun validateUserId(methodName: String, userId: String): String? {
        if (userId.isNotEmpty() && userId.isBlank()) return invalid(methodName, "the userId is blank")
        return userId
    }

    private fun invalid(methodName: String, reason: String): Nothing? {
        Logger.error("In the $methodName method an error has occurred: $reason")
        return null
    }

    private fun isValidAmount(value: Double): Boolean = !value.isNaN() && !value.isInfinite() && value >= 0.0

    /**
     * Keeps the resources with a non-blank name and a non-negative amount.
     */
    private fun validResources(methodName: String, resources: Map<String, Long>): Map<String, Long> =
        resources.filter { (name, amount) ->
            val ok = name.isNotBlank() && amount >= 0
            if (!ok) Logger.warning("In the $methodName method the resource [$name: $amount] is dropped")
            ok
        }

    /**
     * Keeps the resources with a non-blank name.
     */
    private fun namedResources(methodName: String, resources: Map<String, Long>): Map<String, Long> =
        resources.filterKeys { name ->
            name.isNotBlank().also { if (!it) Logger.warning("In the $methodName method a resource with a blank name is dropped") }
        }

    private fun orderIdOf(receipt: String): String {
        return try {
            val json = JSONObject(receipt)
            if (json.has("orderId") && !json.isNull("orderId")) {
                json.getString("orderId").takeIf { it.isNotBlank() } ?: receipt
            } else {
                receipt
            }
        } catch (e: Exception) {
            receipt
        }
    }
}
