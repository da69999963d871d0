/*
 * One timer tick: logs a debug line, then asks the module to send any pending currency accrual.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.logger.Logger

internal class CurrencyAccrualTickAction(
    private val module: EventsTracker
) : () -> Unit {
    override fun invoke() {
        Logger.debug("Currency accrual timer tick")
        module.sendPendingCurrencyAccrual()
    }
}
