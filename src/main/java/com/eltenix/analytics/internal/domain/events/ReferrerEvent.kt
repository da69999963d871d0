/*
 * Records where an install or session came from as an analytics event. It holds source, encrypted
 * source, campaign, content, medium, term and an in-progress string, all optional, along with an
 * optional session id. Equality and hashing compare these constructor values and leave out the
 * creation timestamp. The json getter and toString both skip unset fields, and both use the key
 * encrypted_source for encryptedSource.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONArray
import org.json.JSONObject

class ReferrerEvent(
    val sessionId: Long? = null,
    val source: String? = null,
    val encryptedSource: String? = null,
    val campaign: String? = null,
    val content: String? = null,
    val medium: String? = null,
    val term: String? = null,
    val inProgress: String? = null)
    : AnalyticsEvent {

    override val code: String = "rf"

    val timestamp = System.currentTimeMillis()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ReferrerEvent) return false

        if (sessionId != other.sessionId) return false
        if (source != other.source) return false
        if (encryptedSource != other.encryptedSource) return false
        if (campaign != other.campaign) return false
        if (content != other.content) return false
        if (medium != other.medium) return false
        if (term != other.term) return false
        if (inProgress != other.inProgress) return false

        return true
    }

    override fun hashCode(): Int {
        // Null fields hash to 0, which matches equals treating two nulls as equal.
        var result = sessionId?.hashCode() ?: 0
        result = 31 * result + (source?.hashCode() ?: 0)
        result = 31 * result + (encryptedSource?.hashCode() ?: 0)
        result = 31 * result + (campaign?.hashCode() ?: 0)
        result = 31 * result + (content?.hashCode() ?: 0)
        result = 31 * result + (medium?.hashCode() ?: 0)
        result = 31 * result + (term?.hashCode() ?: 0)
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        val builder = StringBuffer()
        builder.append("\n\t code: " + code + '\n')
        builder.append("\t timestamp: $timestamp\n")
        // sessionId is appended unconditionally, so a missing id prints as null; the other fields
        // appear only when they are non-null.
        builder.append("\t sessionId: ").append(sessionId).append('\n')
        if (source != null) builder.append("\t source: $source\n")
        if (encryptedSource != null) builder.append(
            "\t encrypted_source: $encryptedSource\n"
        )
        if (campaign != null) builder.append("\t campaign: $campaign\n")
        if (content != null) builder.append("\t content: $content\n")
        if (medium != null) builder.append("\t medium: $medium\n")
        if (term != null) builder.append("\t term: $term\n")
        // Unlike the other fields, inProgress is also skipped when it is an empty string.
        if (inProgress != null && inProgress.length > 0) builder.append(
            "\t inProgress: $inProgress\n"
        )
        return builder.toString()
    }

    override val json: String
        get() {
            val json = JSONObject()
            json.accumulate("code", code)
            json.accumulate("timestamp", timestamp)
            // In org.json, accumulate on an absent key acts like put, and put with a null value
            // removes the key, so null fields are left out of the JSON rather than written as
            // null.
            json.accumulate("sessionId", sessionId)
            json.accumulate("source", source)
            json.accumulate("encrypted_source", encryptedSource)
            json.accumulate("campaign", campaign)
            json.accumulate("content", content)
            json.accumulate("medium", medium)
            json.accumulate("term", term)
            if (inProgress != null && inProgress.length > 0) {
                val jsonArray = JSONArray()
                for (i in 0 until inProgress.length) {
                    jsonArray.put(inProgress[i])
                }
                json.accumulate("inProgress", jsonArray)
            }
            return json.toString()
        }
}
