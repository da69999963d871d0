/*
 * Pairs an experiment's numeric id with a group label, as listed in RemoteConfigOfferExperiments.
 */
package com.eltenix.analytics.internal.backend.repository

data class InvolvedExperiment(
    val id: Long,
    val group: String
)
