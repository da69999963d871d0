/*
 * Validates a level-up with its resource map and sends it as a level event. The event is sent only
 * if validation returns resources and the "lu" key is not excluded.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.domain.events.Resources
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class LevelUpAction(
    private val facade: AnalyticsFacade,
    private val level: Int,
    private val params: Map<String, Long>
) : () -> Unit {
    override fun invoke() {
        facade.service?.let { service ->
            val resources = ValidatorRules.validateLevelUp(level, Resources(params))
            // Exclusion is checked with a null id, so it depends only on the "lu" key.
            if (!Validator.isExcluded("lu", null)) {
                // A null validation result drops the event without a cancellation notice.
                resources?.let {
                    service.sendLevelEvent(level, it)
                }
            }
        } ?: run {
            facade.reportNotInitialized("levelUp")
        }
    }
}
