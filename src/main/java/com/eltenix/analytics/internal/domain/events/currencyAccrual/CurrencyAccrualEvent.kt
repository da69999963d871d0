/*
 * Describes a currency accrual analytics event with code "ca", grouping bought and earned
 * resources by source name. json nests each group as an object keyed by source, converting each
 * source's Resources with toJson. toString prints the same groups as indented lines through
 * appendResources. The timestamp is set at construction and left out of equals and hashCode.
 */
package com.eltenix.analytics.internal.domain.events.currencyAccrual

import com.eltenix.analytics.external.analytics.StringBuilderFactory
import com.eltenix.analytics.internal.domain.events.AnalyticsEvent
import com.eltenix.analytics.internal.domain.events.EventLogFormatter
import com.eltenix.analytics.internal.domain.events.toJson
import com.eltenix.analytics.internal.domain.events.Resources

import org.json.JSONObject

internal class CurrencyAccrualEvent(
    val level: Int,
    val bought: Map<String, Resources>?,
    val earned: Map<String, Resources>?,
    val sessionId: Long
) : AnalyticsEvent
{
    override val code: String
        get() = "ca"
    // Mutable, and json and toString read it on every call, so a later assignment changes both
    // outputs.
    var timestamp = System.currentTimeMillis()

    override val json: String
        get() {
            val joResult = JSONObject()
            joResult.accumulate("code", code)
            joResult.accumulate("timestamp", timestamp)
            joResult.accumulate("level", level)

            // A null or empty map leaves "bought" out entirely. Otherwise each map key becomes one
            // nested key, so a map with source "shop" yields a "bought" object holding key "shop".
            if (bought != null && !bought.isEmpty()) {
                val boughtJo = JSONObject()
                for ((key, value) in bought) {
                    val resourcesJo = value.toJson()
                    boughtJo.accumulate(key, resourcesJo)
                }
                joResult.accumulate("bought", boughtJo)
            }

            // Handled the same way as bought: a null or empty map adds no "earned" key.
            if (earned != null && !earned.isEmpty()) {
                val earnedJo = JSONObject()
                for ((key, value) in earned) {
                    val resourcesJo = value.toJson()
                    earnedJo.accumulate(key, resourcesJo)
                }
                joResult.accumulate("earned", earnedJo)
            }
            joResult.accumulate("sessionId", sessionId)
            return joResult.toString()
        }

    override fun toString(): String {
        val sb = StringBuffer()
        sb.append(StringBuilder().append("\n\t code: ").append(code).append('\n').toString())
        sb.append(EventLogFormatter.appendLongToBuffer(StringBuilder().append("\t timestamp: "), timestamp, '\n', sb).append("\t level: ").append(level).append('\n').toString())
        sb.append("\t sessionId: $sessionId\n")

        if (bought != null && bought.isNotEmpty()) {
            sb.append("\t bought: \n")
            appendResources(bought, sb)
        }

        if (earned != null && earned.isNotEmpty()) {
            sb.append("\t earned: \n")
            appendResources(earned, sb)
        }

        return sb.toString()
    }

    // Writes one header per source, then one line per resource in it. Source "shop" holding gold 5
    // gives "\t\tsource: shop \n\t\tresources:\n\t\t\tresource: gold amount: 5 \n". The map and
    // run calls are used only for their side effects on sb.
    fun appendResources(data: Map<String, Resources>, sb: StringBuffer) {

        data.map { r ->
            run {
                sb.append(
                    StringBuilderFactory.create("\t\tsource: ").append(r.key).append(" \n\t\tresources:\n").toString()
                )
                r.value.resources.map {
                    run {
                        sb.append(
                            StringBuilderFactory.create("\t\t\tresource: ").append(it.key).append(
                                " amount: "
                            ).append(it.value).append(" \n").toString()
                        )
                    }
                }
            }
        }
    }

    // The maps compare by Map equality, which depends on how Resources defines equality. timestamp
    // is not compared.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CurrencyAccrualEvent) return false

        if (level != other.level) return false
        if (bought != other.bought) return false
        if (earned != other.earned) return false
        if (sessionId != other.sessionId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = level.hashCode()
        result = 31 * result + (bought?.hashCode() ?: 0)
        result = 31 * result + (earned?.hashCode() ?: 0)
        result = 31 * result + sessionId.hashCode()
        return result
    }
}
