/*
 * Records a level-up as an analytics event with the level, session id, four optional resource maps
 * (balance, spent, earned, bought) and an optional list of in-progress names. Equality and hashing
 * cover every constructor value but not the timestamp, so two events built at different moments
 * still compare equal. The json getter builds a fresh JSONObject on each read and hands the four
 * resource maps to putResources. toString gives a tab-indented text form of the same data.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONArray
import org.json.JSONObject

class LevelUpEvent(
    val level: Int,
    val sessionId: Long,
    val balance: Resources?,
    var spent: Resources?,
    var earned: Resources?,
    var bought: Resources?,
    val inProgress: List<String>?
) : AnalyticsEvent {

    override val code: String = "lu"

    /**
     * Captured once at construction, so the event keeps the time it was created, not the time it
     * is serialized.
     */
    val timestamp = System.currentTimeMillis()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LevelUpEvent) return false

        if (level != other.level) return false
        if (sessionId != other.sessionId) return false
        if (balance != other.balance) return false
        if (spent != other.spent) return false
        if (earned != other.earned) return false
        if (bought != other.bought) return false
        if (inProgress != other.inProgress) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds the fields with a multiplier of 31 in the same order as equals, with null fields
        // adding 0, so the hash stays consistent with equals.
        var result = level.hashCode()
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + (balance?.hashCode() ?: 0)
        result = 31 * result + (spent?.hashCode() ?: 0)
        result = 31 * result + (earned?.hashCode() ?: 0)
        result = 31 * result + (bought?.hashCode() ?: 0)
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        val builder = StringBuffer()
        builder.append("\n\t code: $code\n")
            .append("\t timestamp: $timestamp\n")
            .append("\t level: ").append(level).append('\n')
        builder.append("\t sessionId: $sessionId\n")
        if (balance != null && balance.resources.isNotEmpty()) {
            builder.append("\t balance: \n")
            balance.resources.forEach {
                builder.append("\t\tresource: ${it.key} amount: ${it.value} \n")
            }
        }
        // The !! is needed because spent, earned and bought are var properties, which Kotlin
        // cannot smart-cast after a null check; balance is a val and needs none.
        if (spent != null && spent!!.resources.isNotEmpty()) {
            builder.append("\t spent: \n")
            spent!!.resources.forEach {
                builder.append("\t\tresource: ${it.key} amount: ${it.value} \n")
            }
        }
        if (earned != null && earned!!.resources.isNotEmpty()) {
            builder.append("\t earned: \n")
            earned!!.resources.forEach {
                builder.append("\t\tresource: ${it.key} amount: ${it.value} \n")
            }
        }
        if (bought != null && bought!!.resources.isNotEmpty()) {
            builder.append("\t bought: \n")
            bought!!.resources.forEach {
                builder.append("\t\tresource: ${it.key} amount: ${it.value} \n")
            }
        }
        if (!inProgress.isNullOrEmpty()) {
            builder.append("\t inProgress: ").append(inProgress).append('\n')
        }
        return builder.toString()
    }

    override val json: String
        get() {
            val json = JSONObject()
            json.accumulate("code", code)
            json.accumulate("timestamp", timestamp)
            json.accumulate("level", level)
            // putResources leaves out a key whose map is null or empty, so a missing key means
            // either null or no resources.
            putResources("balance", balance, json)
            putResources("spent", spent, json)
            putResources("earned", earned, json)
            putResources("bought", bought, json)
            json.accumulate("sessionId", sessionId)
            // The inProgress key is written only for a non-empty list, and each string becomes one
            // array element.
            if (!inProgress.isNullOrEmpty()) {
                val jsonArray = JSONArray()
                for (event in inProgress) {
                    jsonArray.put(event)
                }
                json.accumulate("inProgress", jsonArray)
            }
            return json.toString()
        }
}
