/*
 * Models a packages report that is both a database row and an analytics event. Its event JSON is
 * rebuilt on each read from the PackageInfo list. The row is described by createColumns and filled
 * from toList, and updateData writes changed column values back into the fields; the packages list
 * itself is not a stored column.
 */
package com.eltenix.analytics.internal.domain.events.reports

import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.events.AnalyticsEvent
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.StringColumn
import com.eltenix.analytics.internal.storage.sqlite.NullableStringColumn
import com.eltenix.analytics.internal.storage.sqlite.LongColumn
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

internal class PackagesReport(
    override var idKey: Long = -1,
    var userId: Long = -1,
    var packagesJson: String? = null,
    val packages: List<PackageInfo>,
    var uuid: String = UUID.randomUUID().toString()
) :
    DbModel(),
    AnalyticsEvent {
    /**
     * Returns an empty code, and the json below writes no code field either.
     */
    override val code: String
        get() = ""

    override val json: String
        get() {
            // Output is {"packages":[...]} with one object per PackageInfo; packagesJson is not
            // consulted.
            val packagesArray = JSONArray()
            packages.forEach {
                packagesArray.put(it.toJson())
            }
            val json = JSONObject()
            json.accumulate("packages", packagesArray)
            return json.toString()
        }

    override val modelColumnsTypes: List<SelectParameter>
        get() = createColumns()

    /**
     * Lists the three writable columns; _id is absent here and appears only in createColumns.
     */
    override fun toList(): List<EventParam> = listOf(
        EventParam("userId", SqlValue.Long(userId)),
        EventParam("packagesJson", SqlValue.StringOrNull(packagesJson)),
        EventParam("uuid", SqlValue.String(uuid))
    )

    override fun updateData(eventParams: List<EventParam>) {
        // Copy changed values onto this report's params, then read them back into the fields.
        val values = toList()
        // For each incoming param, only the first same-named entry whose value differs is
        // overwritten; unknown names and equal values change nothing.
        eventParams.forEach { param ->
            with(values.firstOrNull { it.name == param.name && it.value != param.value }) {
                this?.value = param.value
            }
        }

        with(values.containsName("userId")) {
            // The cast throws ClassCastException if the incoming value is not the SqlValue type
            // toList uses for that column.
            if (this != null) userId = (value as SqlValue.Long).value
        }

        with(values.containsName("packagesJson")) {
            if (this != null) packagesJson = (value as SqlValue.StringOrNull).value
        }

        with(values.containsName("uuid")) {
            if (this != null) uuid = (value as SqlValue.String).value
        }
    }

    var pendingValue: String? = null

    var identifiers: Identifiers? = null

    companion object PackagesReportColumns {
        /**
         * Declares _id first, then the three names toList returns, each with its column type.
         */
        fun createColumns(): List<SelectParameter> = listOf(
            SelectParameter("_id", LongColumn),
            SelectParameter("userId", LongColumn),
            SelectParameter("packagesJson", NullableStringColumn),
            SelectParameter("uuid", StringColumn)
        )
    }
}
