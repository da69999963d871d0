package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.repository.RemoteConfigExperiments
import com.eltenix.analytics.internal.backend.repository.UserProperties
import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsProject
import com.eltenix.analytics.internal.domain.events.abTests.Experiment
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.LongColumn
import com.eltenix.analytics.internal.storage.sqlite.NullableStringColumn
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * The stored A/B configuration: abTestProject (version and user properties), abTestExperiments
 * and the per-user rows of abTestExperimentsState. Rows of the first two carry projects._id of
 * this app; state rows carry users._id and Experiment.experimentId.
 */
internal class AbTestRemoteConfigService(private val factory: ServicesFactory) {

    /**
     * One abTestExperimentsState row. runAbility is one of the RUN_* values (null reads as
     * RUN_READY); involvement is the group the user was put in, or null.
     */
    data class ExperimentState(
        val rowId: Long,
        val userId: Long,
        val experimentId: Long,
        val runAbility: String?,
        val involvement: String?
    )

    private var experiments: List<Experiment>? = null

    /**
     * Removes the experiments whose completionDate has passed, with their state rows.
     */
    fun deleteExpiredExperiments() {
        val now = System.currentTimeMillis()
        val expired = getExperiments().filter { isExpired(it, now) }
        if (expired.isEmpty()) return
        expired.forEach {
            factory.dao.delete(EXPERIMENTS_TABLE, listOf(EventParam("_id", SqlValue.Long(it.idKey))))
            deleteState(it.experimentId)
            Logger.debug("[A/B-Test Module] Experiment [${it.experimentId}] expired and was removed")
        }
        experiments = null
    }

    fun getUserProperties(): UserProperties? = storedProject()?.userProperties

    fun getAbTestsProjectVersion(): Long? = storedProject()?.version

    /**
     * Saves the answer's version and user properties.
     */
    fun applyRemoteConfig(remoteConfig: RemoteConfigExperiments) {
        val project = AbTestsProject(
            projectId = projectId(),
            version = remoteConfig.version,
            userProperties = remoteConfig.config
        )
        val stored = storedProject()
        if (stored == null) {
            factory.dao.insert(PROJECT_TABLE, project)
        } else {
            project.idKey = stored.idKey
            factory.dao.update(PROJECT_TABLE, project)
        }
    }

    /**
     * Replaces the stored experiments with the listed ones that have not expired. State rows of
     * experiments that are no longer stored are removed; the others keep their marks.
     */
    fun applyExperiments(experimentsList: List<Experiment>) {
        val projectId = projectId()
        val now = System.currentTimeMillis()
        val active = experimentsList.filterNot { isExpired(it, now) }
        val listed = active.map { it.experimentId }.toSet()
        val previous = getExperiments()
        factory.dao.delete(EXPERIMENTS_TABLE, listOf(EventParam("projectId", SqlValue.Long(projectId))))
        active.forEach {
            it.projectId = projectId
            factory.dao.insert(EXPERIMENTS_TABLE, it)
        }
        previous.filter { it.experimentId !in listed }.forEach { deleteState(it.experimentId) }
        experiments = null
    }

    /**
     * Adds a RUN_READY state row for each stored experiment the active user has none for.
     */
    fun createExperimentState() {
        val userId = factory.userService.activeUser.idKey
        val existing = stateRows(userId).map { it.experimentId }.toSet()
        getExperiments().map { it.experimentId }.distinct().filter { it !in existing }.forEach {
            insertState(userId, it, RUN_READY, null)
        }
    }

    /**
     * Deletes the state rows of these experiments, for every user. Ids that are not numbers are
     * skipped.
     */
    fun deleteInactiveExperimentsState(ids: List<String>) {
        ids.mapNotNull { it.trim().toLongOrNull() }.forEach { deleteState(it) }
    }

    /**
     * The server refused these experiments for the active user; they are never offered again.
     */
    fun markAsRefused(ids: List<Long>) {
        setRunAbility(factory.userService.activeUser.idKey, ids, RUN_REFUSED)
    }

    /**
     * The stored experiments of this app, read once and kept until they change.
     */
    fun getExperiments(): List<Experiment> {
        experiments?.let { return it }
        val loaded = try {
            factory.dao.select(
                EXPERIMENTS_TABLE,
                listOf(EventParam("projectId", SqlValue.Long(projectId())))
            ) { Experiment() }
        } catch (e: Exception) {
            Logger.error("[A/B-Test Module] Stored experiments are unreadable", e)
            emptyList()
        }
        experiments = loaded
        return loaded
    }

    /**
     * The state rows of one user (users._id).
     */
    fun stateRows(userId: Long): List<ExperimentState> =
        factory.dao.select(STATE_TABLE, STATE_COLUMNS, listOf(EventParam("userId", SqlValue.Long(userId))), orderBy = "_id")
            .map { it.toState() }

    /**
     * Sets runAbility on the user's rows of these experiments, adding the rows that are missing.
     */
    fun setRunAbility(userId: Long, ids: List<Long>, runAbility: String) {
        ids.distinct().forEach { experimentId ->
            val updated = factory.dao.update(
                STATE_TABLE,
                listOf(EventParam("runAbility", SqlValue.String(runAbility))),
                stateWhere(userId, experimentId)
            )
            if (updated == 0) {
                insertState(userId, experimentId, runAbility, null)
            }
        }
    }

    /**
     * Adds one state row.
     */
    fun insertState(userId: Long, experimentId: Long, runAbility: String, involvement: String?) {
        factory.dao.insert(
            STATE_TABLE,
            listOf(
                EventParam("userId", SqlValue.Long(userId)),
                EventParam("experimentId", SqlValue.Long(experimentId)),
                EventParam("runAbility", SqlValue.String(runAbility)),
                EventParam("involvement", SqlValue.StringOrNull(involvement))
            )
        )
    }

    fun stateWhere(userId: Long, experimentId: Long): List<EventParam> = listOf(
        EventParam("userId", SqlValue.Long(userId)),
        EventParam("experimentId", SqlValue.Long(experimentId))
    )

    private fun deleteState(experimentId: Long) {
        factory.dao.delete(STATE_TABLE, listOf(EventParam("experimentId", SqlValue.Long(experimentId))))
    }

    private fun storedProject(): AbTestsProject? =
        factory.dao.select(
            PROJECT_TABLE,
            listOf(EventParam("projectId", SqlValue.Long(projectId())))
        ) { AbTestsProject() }.firstOrNull()

    private fun projectId(): Long = factory.projectService.projectId

    /**
     * A completionDate of 0 or less means none. Values below 10^11 are taken as seconds, larger
     * ones as milliseconds.
     */
    private fun isExpired(experiment: Experiment, now: Long): Boolean {
        val completion = experiment.completionDate
        if (completion <= 0L) return false
        val completionMs = if (completion < 100_000_000_000L) completion * 1000 else completion
        return completionMs < now
    }

    private fun SelectRecords.toState() = ExperimentState(
        rowId = (findValue("_id") as SqlValue.Long).value,
        userId = (findValue("userId") as SqlValue.Long).value,
        experimentId = (findValue("experimentId") as SqlValue.Long).value,
        runAbility = (findValue("runAbility") as? SqlValue.StringOrNull)?.value,
        involvement = (findValue("involvement") as? SqlValue.StringOrNull)?.value
    )

    companion object {
        const val PROJECT_TABLE = "abTestProject"
        const val EXPERIMENTS_TABLE = "abTestExperiments"
        const val STATE_TABLE = "abTestExperimentsState"

        /** A candidate for the search. */
        const val RUN_READY = "ready"
        /** Found by the search; the offer is being asked for. */
        const val RUN_PROCESSING = "processing"
        /** Done with (applied, timed out or cancelled); not searched again for this user. */
        const val RUN_PROCESSED = "processed"
        /** Refused by the server; never offered again to this user. */
        const val RUN_REFUSED = "refused"

        private val STATE_COLUMNS = listOf(
            SelectParameter("_id", LongColumn),
            SelectParameter("userId", LongColumn),
            SelectParameter("experimentId", LongColumn),
            SelectParameter("runAbility", NullableStringColumn),
            SelectParameter("involvement", NullableStringColumn)
        )
    }
}
