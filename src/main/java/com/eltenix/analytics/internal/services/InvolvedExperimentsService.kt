package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * The user's A/B group. The offered marker is held in memory; once applied it is stored as the
 * involvement (the group name) of the user's abTestExperimentsState row for that experiment.
 */
internal class InvolvedExperimentsService(private val factory: ServicesFactory) {

    private var heldMarker: ExperimentMarker? = null
    private var activeExperimentStarted = false

    /**
     * Holds the offered marker; null forgets it.
     */
    fun cacheExperimentMarker(experimentMarker: ExperimentMarker?) {
        heldMarker = experimentMarker
    }

    fun getCacheExperimentMarker(): ExperimentMarker? = heldMarker

    /**
     * The held marker, else the active user's stored one, which is then held too, so that
     * applyConfig can apply a group stored before a restart or a user switch.
     */
    fun tryLoadExperimentMarker(): ExperimentMarker? {
        heldMarker?.let { return it }
        return storedMarker(activeUserId())?.also { heldMarker = it }
    }

    /**
     * Stores the held marker as the active user's only involvement.
     */
    fun activateExperimentMarker() {
        val marker = heldMarker ?: return
        val userId = activeUserId()
        val remoteConfig = factory.abTestRemoteConfigService
        clearInvolvement(userId)
        val updated = factory.dao.update(
            AbTestRemoteConfigService.STATE_TABLE,
            listOf(EventParam("involvement", SqlValue.StringOrNull(marker.group))),
            remoteConfig.stateWhere(userId, marker.id)
        )
        if (updated == 0) {
            remoteConfig.insertState(userId, marker.id, AbTestRemoteConfigService.RUN_PROCESSING, marker.group)
        }
    }

    /**
     * Marks that applyConfig has run for the held marker.
     */
    fun startActiveExperiment() {
        activeExperimentStarted = true
    }

    fun stopActiveExperiment() {
        activeExperimentStarted = false
    }

    fun isActiveExperimentStarted(): Boolean = activeExperimentStarted

    /**
     * Forgets the held and the stored marker of the active user; a later group can be applied
     * again.
     */
    fun clearExperimentMarker() {
        heldMarker = null
        activeExperimentStarted = false
        clearInvolvement(activeUserId())
    }

    /**
     * Whether the active user has a stored involvement.
     */
    fun isMarkedExperimentFound(): Boolean = storedMarker(activeUserId()) != null

    /**
     * Whether that user has a stored involvement.
     */
    fun isUserHasInvolvedGroup(user: User): Boolean = storedMarker(user.idKey) != null

    private fun storedMarker(userId: Long): ExperimentMarker? =
        factory.abTestRemoteConfigService.stateRows(userId)
            .firstOrNull { it.involvement != null }
            ?.let { ExperimentMarker(it.experimentId, it.involvement!!) }

    private fun clearInvolvement(userId: Long) {
        factory.dao.update(
            AbTestRemoteConfigService.STATE_TABLE,
            listOf(EventParam("involvement", SqlValue.StringOrNull(null))),
            listOf(EventParam("userId", SqlValue.Long(userId)))
        )
    }

    private fun activeUserId(): Long = factory.userService.activeUser.idKey
}
