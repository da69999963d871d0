/*
 * Models one purchase as an analytics event with code "vp" and renders it two ways. json builds a
 * JSON string, and toString builds an indented, tab-prefixed text dump for logs. Both read the val
 * constructor fields plus a timestamp fixed when the object is built, so repeated calls give the
 * same output. equals and hashCode ignore that timestamp and the code.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

import com.eltenix.analytics.external.analytics.StringBuilderFactory
import com.eltenix.analytics.internal.backend.repository.BufferAppender
import com.eltenix.analytics.internal.domain.events.AnalyticsEvent
import com.eltenix.analytics.internal.domain.events.EventLogFormatter
import com.eltenix.analytics.internal.domain.events.putResources
import com.eltenix.analytics.internal.domain.events.Resources
import com.eltenix.analytics.internal.domain.events.SuffixedStringAppender

import org.json.JSONArray
import org.json.JSONObject

internal class PurchaseEvent(
    val level: Int,
    val sessionId: Long,
    val purchaseAmount: Long,
    val purchasePrice: Resources,
    val purchaseType: String,
    val purchaseId: String,
    val inProgress: List<String>?
) : AnalyticsEvent {

    /**
     * Taken once at construction, not at serialization, so json and toString report when the event
     * was created. It is left out of equals and hashCode, so two otherwise identical purchases
     * created at different times compare equal.
     */
    private val timestamp = System.currentTimeMillis()
    override val code: String = "vp"

    override val json: String
        get() {

            // Each key is accumulated once on a fresh object, so accumulate acts like put here and
            // no value is turned into an array.
            val joResult = JSONObject()
            joResult.accumulate("code", code)
            joResult.accumulate("timestamp", timestamp)
            joResult.accumulate("level", level)
            joResult.accumulate("sessionId", sessionId)
            joResult.accumulate("purchaseAmount", purchaseAmount)
            putResources("purchasePrice", purchasePrice, joResult)
            joResult.accumulate("purchaseType", purchaseType)
            joResult.accumulate("purchaseId", purchaseId)

            // A null or empty list adds no "inProgress" key at all, rather than an empty array.
            // Items keep their list order.
            if (inProgress != null && !inProgress.isEmpty()) {
                val inProgressJson = JSONArray()
                for (p in inProgress) {
                    inProgressJson.put(p)
                }
                joResult.accumulate("inProgress", inProgressJson)
            }
            return joResult.toString()
        }

    override fun toString(): String {

        val sb = StringBuffer()

        // Output lines follow the pattern tab, label, colon, value, newline. The level line is
        // appended directly, so level 3 gives "\t level: 3\n".
        sb.append(
            EventLogFormatter.appendLongToBuffer(
                SuffixedStringAppender.appendToBufferAndStartNew(
                    StringBuilderFactory.create("\n\t code: "),
                    code,
                    '\n',
                    sb,
                    "\t timestamp: "
                ),
                timestamp, '\n',
                sb
            ).append("\t level: ").append(level).append('\n').toString()
        )

        sb.append(
            EventLogFormatter.appendLongToBuffer(
                StringBuilder().append("\t sessionId: "),
                sessionId, '\n',
                sb
            ).append("\t purchaseAmount: ").append(purchaseAmount).append('\n').toString()
        )

        // The header is skipped when there are no price entries. Each entry then prints on its own
        // line, so key gold with value 5 gives "\t\t parameter key: gold value: 5". map is used
        // only for its side effect on sb, and its result is discarded.
        if (purchasePrice.resources.isNotEmpty()) {
            sb.append("\t purchasePrice: \n")
            purchasePrice.resources
                .map {
                    sb.append(
                        StringBuilderFactory.create("\t\t parameter key: ")
                        .append(it.key).append(" value: ").append(it.value)
                        .append('\n').toString())
                 }
        }

        BufferAppender.appendToBuffer(
            SuffixedStringAppender.appendToBufferAndStartNew(
                StringBuilderFactory.create("\t purchaseType: "),
                purchaseType,
                '\n',
                sb, "\t purchaseId: "
            ),
            purchaseId,
            '\n',
            sb
        )

        // Printed with the list's own toString, so ["a", "b"] gives "\t inProgress: [a, b]". It is
        // skipped when null or empty, as in json.
        if (inProgress != null && !inProgress.isEmpty()) {
            sb.append(
                StringBuilderFactory.create("\t inProgress: ")
                    .append(inProgress).append('\n').toString()
            )
        }

        return sb.toString()
    }

    /**
     * Compares every constructor field but not timestamp. inProgress compares as lists, so element
     * order matters and null equals only null.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is PurchaseEvent) return false

        if (level != other.level) return false
        if (sessionId != other.sessionId) return false
        if (purchaseAmount != other.purchaseAmount) return false
        if (purchasePrice != other.purchasePrice) return false
        if (purchaseType != other.purchaseType) return false
        if (purchaseId != other.purchaseId) return false
        if (inProgress != other.inProgress) return false

        return true
    }

    /**
     * Combines the same fields in the same order with the usual 31 multiplier. A null inProgress
     * contributes 0.
     */
    override fun hashCode(): Int {
        var result = level.hashCode()
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + purchaseAmount.hashCode()
        result = 31 * result + purchasePrice.resources.hashCode()
        result = 31 * result + purchaseType.hashCode()
        result = 31 * result + purchaseId.hashCode()
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }
}
