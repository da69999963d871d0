/*
 * Mutable offer result whose list of involved experiments stays empty until it is assigned after
 * construction.
 */
package com.eltenix.analytics.internal.backend.repository

class RemoteConfigOfferExperiments: BaseRecord() {
    var involvedExperiments: List<InvolvedExperiment> = emptyList()
}
