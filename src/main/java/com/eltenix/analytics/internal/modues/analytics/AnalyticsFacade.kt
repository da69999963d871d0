/*
 * Gates analytics calls on an optional AnalyticsBackend. Each entry point and the lifecycle
 * listener hand their work to QueueManager.runIncoming. Inside that block the work runs only if
 * service is set; otherwise the entry points log through reportNotInitialized. The action classes
 * in this package read service and call reportNotInitialized the same way.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.domain.events.Resources
import com.eltenix.analytics.internal.lifecycle.ILifecycle
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class AnalyticsFacade {

    /**
     * Null until assigned from outside; while it is null, lifecycle events are skipped silently
     * and the other calls log an error.
     */
    internal var service: AnalyticsBackend? = null
    val lifecycleListener = LifecycleListener()

    inner class LifecycleListener : ILifecycle {
        override fun onEnterBackground() {
            QueueManager.runIncoming {
                service?.stopActivity()
            }
        }

        override fun onEnterForeground() {
            QueueManager.runIncoming {
                service?.startActivity()
            }
        }
    }

    fun logVirtualCurrencyPayment(purchaseId: String, 
                                 purchaseType: String, 
                                 amount: Int, 
                                 resources: Map<String, Int>)
    {
        QueueManager.runIncoming {
            service?.let { service ->
                val amountValue = amount.toLong()
                // The amount and each resource count are widened from Int to Long before
                // validation.
                val validatedParam = ValidatorRules.validateVirtualCurrencyPayment(purchaseId, purchaseType, amountValue, Resources(resources.mapValues { it.value.toLong() }))
                if (validatedParam != null && !Validator.isExcluded("vp", purchaseId)) {
                    // Sends the validated id, type and bounded resources, but the amount is
                    // amountValue itself, not a field of validatedParam.
                    service.sendVirtualCurrencyPayment(validatedParam.purchaseId, validatedParam.purchaseType, amountValue, validatedParam.boundedResources)
                }
            } ?: run {
                reportNotInitialized("virtualCurrencyPayment")
            }
        }
    }
    
    fun sendBufferedEvents()
    {
        QueueManager.runIncoming {
            service?.let { service ->
                service.sendBufferedEvents()
            } ?: run {
                reportNotInitialized("sendBufferedEvents")
            }
        }
    }
    
    fun reportNotInitialized(methodName: String)
    {
        Logger.error("In the $methodName method an error has occurred: The SDK is not initialized yet!")
    }
}
