/*
 * Reports a tutorial step as a no-argument function: the step is sent if validation accepts it and
 * it is not excluded.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class TutorialTask(private val owner: AnalyticsFacade, private val tutorialStep: Int) : () -> Unit {
    override fun invoke() {
        val service = owner.service
        if (service == null) {
            owner.reportNotInitialized("tutorial")
        } else {
            ValidatorRules.validateTutorial(tutorialStep)?.let {
                // The validated step serves as both the exclusion value and the step that gets
                // sent.
                if (!Validator.isExcluded("tr", it)) {
                    service.sendTutorial(it)
                }
            }
        }
    }
}
