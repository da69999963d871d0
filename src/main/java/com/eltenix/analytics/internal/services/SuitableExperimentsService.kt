package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.repository.UserSummary
import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.events.abTests.AudienceState
import com.eltenix.analytics.internal.domain.events.abTests.Comparison
import com.eltenix.analytics.internal.domain.events.abTests.Condition
import com.eltenix.analytics.internal.domain.events.abTests.ConditionsType
import com.eltenix.analytics.internal.domain.events.abTests.Experiment
import com.eltenix.analytics.internal.domain.events.people.PeopleEvent
import com.eltenix.analytics.internal.helpfultools.VersionUtils
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.services.AbTestRemoteConfigService.Companion.RUN_PROCESSED
import com.eltenix.analytics.internal.services.AbTestRemoteConfigService.Companion.RUN_PROCESSING
import com.eltenix.analytics.internal.services.AbTestRemoteConfigService.Companion.RUN_READY
import com.eltenix.analytics.internal.services.AbTestRemoteConfigService.Companion.STATE_TABLE
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.math.BigDecimal
import java.util.Locale

/**
 * Matches the stored experiments against the audience and the tracked events.
 *
 * Candidates are the experiments whose state row for the active user is RUN_READY (or missing).
 * Audience conditions (BACKEND, "di", "pl") are checked by updateActiveAudienceState; event
 * conditions by the events that arrive, and an event mark stays until the experiment is processed
 * or the user changes. Both kinds of mark are kept in memory.
 */
internal class SuitableExperimentsService(private val factory: ServicesFactory) {

    private val audienceMarks = mutableSetOf<String>()
    private val eventMarks = mutableSetOf<String>()
    private var userSummary: UserSummary? = null
    private var staleProcessingCleared = false

    /**
     * The experimentIds of the candidates whose conditions all hold. Without an event only
     * experiments with nothing but checked audience conditions qualify.
     */
    fun searchSuitableExperiments(eventObject: EventObject?): List<Long> {
        clearStaleProcessing()
        val eventJson = eventObject?.let { parseObject(it.json) }
        val result = mutableListOf<Long>()
        for (experiment in candidates()) {
            val conditions = experiment.conditions
            if (eventObject == null && conditions.any { sourceOf(it) == Source.EVENT }) continue
            var allChecked = true
            conditions.forEachIndexed { index, condition ->
                val key = markKey(experiment, index, condition)
                val checked = if (sourceOf(condition) == Source.EVENT) {
                    if (key !in eventMarks && eventObject != null && eventJson != null &&
                        condition.eventCode == eventObject.code && holds(eventJson, condition)
                    ) {
                        eventMarks.add(key)
                    }
                    key in eventMarks
                } else {
                    key in audienceMarks
                }
                if (!checked) allChecked = false
            }
            if (allChecked && experiment.experimentId !in result) {
                result.add(experiment.experimentId)
            }
        }
        return result
    }

    /**
     * Marks these experiments as "processing" for the active user, in place of the previous
     * ones, so getSuitableExperiments gives this batch.
     */
    fun addSuitableExperiments(ids: List<Long>) {
        clearStaleProcessing()
        val userId = activeUserId()
        val remoteConfig = factory.abTestRemoteConfigService
        val previous = getSuitableExperiments().filter { it !in ids }
        remoteConfig.setRunAbility(userId, previous, RUN_READY)
        remoteConfig.setRunAbility(userId, ids, RUN_PROCESSING)
    }

    /**
     * The experiments marked "processing" for the active user.
     */
    fun getSuitableExperiments(): List<Long> {
        clearStaleProcessing()
        return factory.abTestRemoteConfigService.stateRows(activeUserId())
            .filter { it.runAbility == RUN_PROCESSING }
            .map { it.experimentId }
            .distinct()
    }

    /**
     * Takes these experiments out of processing and out of later searches for the active user.
     */
    fun markAsProcessed(ids: List<Long>) {
        if (ids.isEmpty()) return
        factory.abTestRemoteConfigService.setRunAbility(activeUserId(), ids, RUN_PROCESSED)
        ids.forEach { id -> eventMarks.removeAll { it.startsWith("$id#") } }
    }

    /**
     * Whether any stored experiment is still a candidate.
     */
    fun hasActiveExperiments(): Boolean {
        clearStaleProcessing()
        return candidates().isNotEmpty()
    }

    fun removeAudienceCheckMarks() {
        audienceMarks.clear()
    }

    /**
     * Checks the audience conditions of the stored experiments against these values. A null
     * summary keeps the last one received for this user; BACKEND conditions stay unchecked until
     * one arrives.
     */
    fun updateActiveAudienceState(audienceState: AudienceState, event: PeopleEvent, userSummary: UserSummary?) {
        if (userSummary != null) {
            this.userSummary = userSummary
        }
        val sources = mapOf(
            Source.BACKEND to this.userSummary?.let { summaryJson(it) },
            Source.DEVICE to audienceJson(audienceState),
            Source.PEOPLE to parseObject(event.json)
        )
        for (experiment in factory.abTestRemoteConfigService.getExperiments()) {
            experiment.conditions.forEachIndexed { index, condition ->
                val source = sourceOf(condition)
                if (source == Source.EVENT) return@forEachIndexed
                val json = sources[source] ?: return@forEachIndexed
                if (holds(json, condition)) {
                    audienceMarks.add(markKey(experiment, index, condition))
                }
            }
        }
    }

    /**
     * Forgets the audience of the previous user.
     */
    fun resetAudienceState() {
        userSummary = null
        audienceMarks.clear()
    }

    /**
     * Forgets the marks that last only while a user is active: the event marks, and "processing"
     * rows, which go back to candidates.
     */
    fun clearTemporaryProcessedExperiments() {
        eventMarks.clear()
        resetProcessing()
    }

    /**
     * Once per start: a "processing" row left by an earlier run has no offer waiting, so it goes
     * back to candidates.
     */
    private fun clearStaleProcessing() {
        if (staleProcessingCleared) return
        staleProcessingCleared = true
        resetProcessing()
    }

    private fun resetProcessing() {
        factory.dao.update(
            STATE_TABLE,
            listOf(EventParam("runAbility", SqlValue.String(RUN_READY))),
            listOf(EventParam("runAbility", SqlValue.String(RUN_PROCESSING)))
        )
    }

    private fun candidates(): List<Experiment> {
        val states = factory.abTestRemoteConfigService.stateRows(activeUserId())
            .associateBy { it.experimentId }
        return factory.abTestRemoteConfigService.getExperiments().filter {
            val runAbility = states[it.experimentId]?.runAbility
            runAbility == null || runAbility == RUN_READY
        }
    }

    private enum class Source { BACKEND, DEVICE, PEOPLE, EVENT }

    private fun sourceOf(condition: Condition): Source = when {
        condition.conditionsType == ConditionsType.BACKEND -> Source.BACKEND
        condition.eventCode.equals(SOURCE_BACKEND, ignoreCase = true) -> Source.BACKEND
        condition.eventCode == SOURCE_DEVICE -> Source.DEVICE
        condition.eventCode == SOURCE_PEOPLE -> Source.PEOPLE
        else -> Source.EVENT
    }

    /**
     * One mark per condition of one experiment; the condition's text is part of the key, so a
     * changed condition is not taken as checked.
     */
    private fun markKey(experiment: Experiment, index: Int, condition: Condition): String =
        "${experiment.experimentId}#$index#${condition.eventCode}|${condition.conditionsType}|" +
            "${condition.searchPath}|${condition.comparison.key}|${condition.comparison.value}"

    private fun holds(source: JSONObject, condition: Condition): Boolean {
        val actual = lookup(source, condition.searchPath) ?: return false
        return compare(actual, condition.comparison)
    }

    /**
     * Walks the path key by key (an array step takes an index); a missing or null value gives
     * null.
     */
    private fun lookup(source: JSONObject, path: List<String>): Any? {
        if (path.isEmpty()) return null
        var current: Any = source
        for (key in path) {
            val next = when (val node = current) {
                is JSONObject -> node.opt(key)
                is JSONArray -> key.toIntOrNull()?.let { node.opt(it) }
                else -> null
            }
            if (next == null || next == JSONObject.NULL) return null
            current = next
        }
        return current
    }

    private fun compare(actual: Any, comparison: Comparison): Boolean {
        val operand = comparison.value.toString()
        return when (comparison.key.trim().uppercase(Locale.ROOT)) {
            "IN" -> operandValues(operand).any { sameValue(actual, it) }
            "NOT IN" -> operandValues(operand).none { sameValue(actual, it) }
            "==" -> sameValue(actual, operand)
            "!=" -> !sameValue(actual, operand)
            "<" -> order(actual, operand)?.let { it < 0 } ?: false
            ">" -> order(actual, operand)?.let { it > 0 } ?: false
            "<=" -> order(actual, operand)?.let { it <= 0 } ?: false
            ">=" -> order(actual, operand)?.let { it >= 0 } ?: false
            "BOOLEAN" -> actual is Boolean && actual == operand.trim().toBoolean()
            else -> {
                Logger.warning("[A/B-Test Module] Unknown condition operator [${comparison.key}]")
                false
            }
        }
    }

    /**
     * The operand as a JSON array of values, else as one value.
     */
    private fun operandValues(operand: String): List<String> = try {
        val array = JSONArray(operand)
        (0 until array.length()).map { array.opt(it).toString() }
    } catch (e: JSONException) {
        listOf(operand)
    }

    /**
     * A number is compared by value with a numeric operand (so 1 equals 1.0 and 1L equals 1);
     * anything else by its text.
     */
    private fun sameValue(actual: Any, operand: String): Boolean {
        val text = actual.toString()
        val a = if (actual is Number) number(text) else null
        val b = number(operand)
        return if (a != null && b != null) a.compareTo(b) == 0 else text == operand
    }

    /**
     * A number against a numeric operand is ordered by value; anything else by
     * VersionUtils.comparator, so text such as "1.10" and "1.2" is ordered as versions. Null when
     * neither applies.
     */
    private fun order(actual: Any, operand: String): Int? {
        val text = actual.toString()
        val a = if (actual is Number) number(text) else null
        val b = number(operand)
        if (a != null && b != null) return a.compareTo(b)
        return VersionUtils.comparator.compare(text.trim(), operand.trim())
    }

    private fun number(text: String): BigDecimal? = text.trim().toBigDecimalOrNull()

    private fun audienceJson(state: AudienceState): JSONObject? = try {
        JSONObject().apply {
            put("displayDiagonal", state.displayDiagonal)
            putOpt("country", state.country)
            putOpt("language", state.language)
            putOpt("source", state.source)
            put("userLevel", state.userLevel)
        }
    } catch (e: JSONException) {
        Logger.error("[A/B-Test Module] Audience state cannot be read", e)
        null
    }

    private fun summaryJson(summary: UserSummary): JSONObject? = try {
        JSONObject().apply {
            putOpt("created", summary.created)
            putOpt("newUser", summary.newUser)
            putOpt("firstVersion", summary.firstVersion)
            putOpt("payingCapacity", summary.payingCapacity)
            putOpt("paymentsCount", summary.paymentsCount)
            putOpt("paymentsSum", summary.paymentsSum)
            putOpt("subscriptionPaymentsCount", summary.subscriptionPaymentsCount)
            putOpt("subscriptionPaymentsSum", summary.subscriptionPaymentsSum)
            putOpt("subscriptionStatus", summary.subscriptionStatus)
            putOpt("channel", summary.channel)
            putOpt("campaign", summary.campaign)
        }
    } catch (e: JSONException) {
        Logger.error("[A/B-Test Module] User summary cannot be read", e)
        null
    }

    private fun parseObject(json: String): JSONObject? = try {
        JSONObject(json)
    } catch (e: JSONException) {
        Logger.error("[A/B-Test Module] Event JSON cannot be read", e)
        null
    }

    private fun activeUserId(): Long = factory.userService.activeUser.idKey

    private companion object {
        /** TestSourceNames: 1 = "di", 2 = "backend", 3 = "pl". */
        const val SOURCE_DEVICE = "di"
        const val SOURCE_BACKEND = "backend"
        const val SOURCE_PEOPLE = "pl"
    }
}
