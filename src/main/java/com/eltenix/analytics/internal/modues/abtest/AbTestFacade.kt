/*
 * Forwards the public A/B-test calls to an IAbTestLogic supplied at initialize. resetConfig,
 * applyConfig and foreground/background transitions all run on the QueueManager incoming queue.
 * Calls made before initialize are logged as errors when they run, instead of reaching the logic.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.internal.lifecycle.ILifecycle
import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager

class AbTestFacade : AbTestApi {

    private var logic: IAbTestLogic? = null

    /**
     * Registered by initialize; maps foreground to startActivity and background to stopActivity,
     * and does nothing while no logic is set.
     */
    private val lifecycleListener = object : ILifecycle {

        override fun onEnterForeground() {
            QueueManager.runIncoming {
                logic?.startActivity()
            }
        }

        override fun onEnterBackground() {
            QueueManager.runIncoming {
                logic?.stopActivity()
            }
        }

    }

    companion object {

        private fun AbTestFacade.logNotInitialized(method: String) {
            Logger.error(
                "In the $method method error has occurred: The SDK is not initialized yet!"
            )
        }

    }

    override fun resetConfig() {
        QueueManager.runIncoming {
            // Checked when the queued task runs, not when resetConfig is called.
            if (logic == null) {
                logNotInitialized("resetConfig")
            } else {
                logic?.resetConfig()
            }
        }
    }

    /**
     * Read on the caller's thread without queueing; returns an empty map until initialize has run.
     */
    override val config: Map<String, Any>
        get() = logic?.getConfig() ?: emptyMap()

    override fun initialize(
        abTestLogic: IAbTestLogic,
        repository: ILifecycleRepository
    ) {
        logic = abTestLogic
        repository.addLifeCycleListener(lifecycleListener)
    }

    override fun applyConfig() {
        QueueManager.runIncoming {
            if (logic == null) {
                logNotInitialized("applyConfig")
            } else {
                logic?.applyConfig()
            }
        }
    }

}
