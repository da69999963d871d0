/*
 * Sets the current level on the backend when it lies within the range checked by
 * Validator.inInterval; otherwise it reports a cancellation.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class SetCurrentLevelAction(
    private val facade: AnalyticsFacade,
    private val level: Int
) : () -> Unit {
    override fun invoke() {
        facade.service?.let {
            // The bounds are 1 and Int.MAX_VALUE - 1, so a level of 0 or below fails and is not
            // sent.
            if (Validator.inInterval("SetCurrentLevel", "The level argument value", level, 1, Int.MAX_VALUE - 1)) {
                it.setCurrentLevel(level)
            } else {
                ValidatorRules.notifyThatMethodExecutionWasCanceled("SetCurrentLevel")
            }
        } ?: run {
            facade.reportNotInitialized("setCurrentLevel")
        }
    }
}
