/*
 * Mutable parsed experiments result whose fields start at version zero, no config and no
 * experiments until they are filled in.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.domain.events.abTests.Experiment

internal class RemoteConfigExperiments: ExperimentsResult() {
    var version: Long = 0L
    var config: UserProperties? = null
    var experiments: List<Experiment> = emptyList()
}
