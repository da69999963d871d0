/*
 * Turns the backend's JSON answers into result objects for experiments, offers, user
 * identification and the analytics config. Each parse method runs its whole body inside try/catch.
 * A malformed body, a missing required key or a value of the wrong type is logged along with the
 * body text. It then gives that method's failure variant: ExperimentsUnknown,
 * RemoteConfigOfferUnknown, IdentificationReadError or ConfigErr. Early returns choose the "empty"
 * or "retry" variants before anything is built. The private helpers turn absent or JSON-null keys
 * into Kotlin nulls.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.backend.BackendConfig
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.ConfigErr
import com.eltenix.analytics.internal.backend.repository.json.ParametersJsonParser
import com.eltenix.analytics.internal.domain.events.abTests.Experiment
import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the backend's JSON answers. It never throws: a body it cannot read gives the call's
 * failure variant.
 */
internal class JsonBackendParser : BackendJsonParser {

    /**
     * {"version", "config": {"country"}, "experiments": [...]}. Without an "experiments" array
     * the answer is ExperimentsEmpty; an empty array stays RemoteConfigExperiments.
     */
    override fun parseExperiments(json: String): ExperimentsResult {
        return try {
            val root = JSONObject(json)
            // isNull is true both for an absent key and for JSON null, so both give
            // ExperimentsEmpty. An "experiments" value that is not an array makes getJSONArray
            // throw, which gives ExperimentsUnknown.
            if (root.isNull("experiments")) return ExperimentsEmpty
            val experimentsArray = root.getJSONArray("experiments")
            val parsed = ArrayList<Experiment>(experimentsArray.length())
            // One unreadable item, such as an item without experimentId, fails the whole answer.
            // No partial list is returned.
            for (i in 0 until experimentsArray.length()) {
                parsed.add(parseExperiment(experimentsArray.getJSONObject(i)))
            }
            RemoteConfigExperiments().apply {
                // An absent "version" is stored as 0.
                version = root.optLong("version", 0L)
                // Only "country" is read from "config". An absent "config" gives a null config,
                // while {"config":{}} gives UserProperties(null).
                config = root.optJSONObject("config")?.let { UserProperties(it.stringOrNull("country")) }
                experiments = parsed
            }
        } catch (e: Exception) {
            Logger.error("[Backend Module] Can't parse experiments: $json", e)
            ExperimentsUnknown
        }
    }

    /**
     * Defaults follow Experiment's; only experimentId is required.
     */
    private fun parseExperiment(item: JSONObject): Experiment {
        // Absent arrays are replaced by empty ones, so the parameter and condition parsers always
        // get an input.
        val parameters = item.optJSONArray("parameters") ?: JSONArray()
        val conditions = item.optJSONArray("conditions") ?: JSONArray()
        // Only experimentId uses getLong, so only it can throw. For example, an item with just
        // {"experimentId":7} gets projectId -1, updateDate -1, creationDate and completionDate 0,
        // and isTesting false. The conditions are turned back into text and then parsed by
        // Experiment.parseConditions.
        return Experiment(
            projectId = item.optLong("projectId", -1L),
            experimentId = item.getLong("experimentId"),
            creationDate = item.optLong("creationDate", 0L),
            updateDate = item.optLong("updateDate", -1L),
            completionDate = item.optLong("completionDate", 0L),
            isTesting = item.optBoolean("isTesting", false),
            parameters = ParametersJsonParser().parse(parameters),
            conditions = Experiment.parseConditions(conditions.toString())
        )
    }

    /**
     * {"involvedExperiments": [{"id", "group"}]}; absent or empty gives OfferEmpty.
     */
    override fun parseOffer(json: String): BaseRecord {
        return try {
            val root = JSONObject(json)
            val involvedArray = root.optJSONArray("involvedExperiments")
            // If "involvedExperiments" is absent, not an array, or empty, the result is
            // OfferEmpty, not a failure.
            if (involvedArray == null || involvedArray.length() == 0) return OfferEmpty
            val involved = ArrayList<InvolvedExperiment>(involvedArray.length())
            for (i in 0 until involvedArray.length()) {
                val item = involvedArray.getJSONObject(i)
                // Every entry needs both "id" and "group". If either is missing, the whole offer
                // becomes RemoteConfigOfferUnknown.
                involved.add(InvolvedExperiment(item.getLong("id"), item.getString("group")))
            }
            RemoteConfigOfferExperiments().apply { involvedExperiments = involved }
        } catch (e: Exception) {
            Logger.error("[Backend Module] Can't parse offer: $json", e)
            RemoteConfigOfferUnknown
        }
    }

    /**
     * One flat object. "retryAfter" wins; otherwise any id or summary key gives
     * BackendSummaryData, and none gives IdentificationNotAvailable. Absent keys stay null.
     */
    override fun parseIdentification(json: String): BackendResult {
        return try {
            val root = JSONObject(json)
            // "retryAfter" is checked first, so {"retryAfter":30,"eltenixId":5} gives
            // UserDataRetry(30) and the id is ignored.
            if (!root.isNull("retryAfter")) return UserDataRetry(root.getLong("retryAfter"))
            // If none of the known keys holds a non-null value, as in {} or {"other":1}, the
            // result is IdentificationNotAvailable.
            if (IDENTIFICATION_KEYS.none { !root.isNull(it) }) return IdentificationNotAvailable
            // The ids and the summary are read independently. A body holding only "created" gives
            // EltenixIds(null, null, null) and a summary with just created set.
            val ids = EltenixIds(
                root.longOrNull("eltenixId"),
                root.longOrNull("crossPlatformEltenixId"),
                root.longOrNull("eltenixIdTimestamp")
            )
            val summary = UserSummary(
                created = root.longOrNull("created"),
                newUser = if (root.isNull("newUser")) null else root.getBoolean("newUser"),
                firstVersion = root.stringOrNull("firstVersion"),
                payingCapacity = root.longOrNull("payingCapacity"),
                paymentsCount = root.longOrNull("paymentsCount"),
                paymentsSum = root.doubleOrNull("paymentsSum"),
                subscriptionPaymentsCount = root.longOrNull("subscriptionPaymentsCount"),
                subscriptionPaymentsSum = root.doubleOrNull("subscriptionPaymentsSum"),
                subscriptionStatus = root.longOrNull("subscriptionStatus"),
                channel = root.longOrNull("channel"),
                campaign = root.longOrNull("campaign")
            )
            BackendSummaryData(ids, summary)
        } catch (e: Exception) {
            Logger.error("[Backend Module] Can't parse identification: $json", e)
            IdentificationReadError
        }
    }

    /**
     * {"userCounting" (default true), "removeInactiveUsersData" (default false),
     * "resetRestoreHistory" (default false), "exclusions": {...}}. The whole text is kept as the
     * configuration.
     */
    override fun parseConfig(json: String): BackendConfig {
        return try {
            val root = JSONObject(json)
            // Only the JSONObject constructor can fail here. The flags use opt* with defaults, so
            // the body "{}" gives userCounting true and the other two false. The raw text is kept
            // unchanged, including exclusions that are not read here.
            ConfigEntry(
                configuration = json,
                userCounting = root.optBoolean("userCounting", true),
                removeInactiveUsersData = root.optBoolean("removeInactiveUsersData", false),
                resetRestoreHistory = root.optBoolean("resetRestoreHistory", false)
            )
        } catch (e: Exception) {
            Logger.error("[Backend Module] Can't parse analytics config: $json", e)
            ConfigErr
        }
    }

    /**
     * A present value that is not numeric makes getLong throw, which fails the whole surrounding
     * parse.
     */
    private fun JSONObject.longOrNull(key: String): Long? = if (isNull(key)) null else getLong(key)

    private fun JSONObject.doubleOrNull(key: String): Double? = if (isNull(key)) null else getDouble(key)

    private companion object {
        // The identification test decides "available" only from this list. A field read above but
        // left out of it would, if it were the only key in the body, still give
        // IdentificationNotAvailable.
        val IDENTIFICATION_KEYS = listOf(
            "eltenixId", "crossPlatformEltenixId", "eltenixIdTimestamp",
            "created", "newUser", "firstVersion", "payingCapacity", "paymentsCount", "paymentsSum",
            "subscriptionPaymentsCount", "subscriptionPaymentsSum", "subscriptionStatus",
            "channel", "campaign"
        )
    }
}

/**
 * The key's text, or null when it is absent or JSON null.
 */
internal fun JSONObject.stringOrNull(key: String): String? = if (isNull(key)) null else getString(key)
