package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.backend.repository.BackendMessage
import com.eltenix.analytics.internal.backend.repository.Outcome
import com.eltenix.analytics.internal.backend.repository.stringOrNull
import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.SessionEvent
import com.eltenix.analytics.internal.domain.events.reports.PackageInfo
import com.eltenix.analytics.internal.domain.events.reports.PackagesReport
import com.eltenix.analytics.internal.domain.events.reports.toJson
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.EventsTable
import com.eltenix.analytics.internal.storage.sqlite.LongColumn
import com.eltenix.analytics.internal.storage.sqlite.ReportsTable
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import com.eltenix.analytics.internal.storage.sqlite.StringColumn
import org.json.JSONArray
import org.json.JSONException

/**
 * Packs stored events into reports (one package per user) and sends the stored reports to the
 * backend. A report is deleted once the backend accepts it and stays stored otherwise. Nothing
 * is packed or sent while the event controller holds report sending.
 *
 * PackageInfo has no field for the event controller's experimentMarker, so the marker is not sent.
 */
internal class ReportService(private val factory: ServicesFactory) {

    /**
     * Packs every stored event into reports, then sends all stored reports.
     */
    fun sendBufferedEvents() {
        if (!factory.eventController.isReportSendingEnable) {
            Logger.debug("Report sending is on hold")
            return
        }
        packEvents()
        sendStoredReports()
    }

    /**
     * Sends the alive event at once, in a report of its own.
     */
    fun sendFlashEvent(event: SessionEvent) {
        val report = storeReport(factory.userService.activeUser.idKey, listOf(event.json))
        if (!factory.eventController.isReportSendingEnable) {
            Logger.debug("Report sending is on hold")
            return
        }
        send(report)
    }

    fun removeInactiveUsers(users: List<User>) {
        users.forEach {
            factory.dao.delete(
                ReportsTable.REPORTS_TABLE,
                listOf(EventParam(ReportsTable.USER_ID, SqlValue.Long(it.idKey)))
            )
        }
    }

    fun removeAllReports() {
        factory.dao.delete(ReportsTable.REPORTS_TABLE)
    }

    private fun packEvents() {
        val records = factory.dao.select(EventsTable.EVENTS_TABLE, EVENT_COLUMNS, orderBy = "_id")
        records.groupBy { (it.findValue(EventsTable.USER_ID) as SqlValue.Long).value }
            .forEach { (userId, userRecords) ->
                storeReport(userId, userRecords.map { (it.findValue(EventsTable.EVENT_JSON) as SqlValue.String).value })
                userRecords.forEach {
                    factory.dao.delete(
                        EventsTable.EVENTS_TABLE,
                        listOf(EventParam("_id", it.findValue("_id") as SqlValue.Long))
                    )
                }
            }
    }

    /**
     * Stores one report with one package of the given event JSONs; packagesJson keeps the
     * packages so the report can be rebuilt when read back.
     */
    private fun storeReport(userId: Long, events: List<String>): PackagesReport {
        val packages = listOf(createPackage(events))
        val packagesJson = JSONArray().apply { packages.forEach { put(it.toJson()) } }.toString()
        val report = PackagesReport(userId = userId, packagesJson = packagesJson, packages = packages)
        factory.dao.insert(ReportsTable.REPORTS_TABLE, report)
        return report
    }

    private fun createPackage(events: List<String>): PackageInfo {
        val (appVersion, bundle, appBuildVersion, installationSource, sdkVersion, sdkCodeVersion, engine) =
            factory.gateway.applicationData
        return PackageInfo(
            factory.gateway.deviceConstants.language,
            appVersion,
            appBuildVersion,
            sdkVersion,
            sdkCodeVersion,
            bundle,
            engine,
            installationSource,
            events
        )
    }

    /**
     * Sends each stored report, oldest first; a failed one waits for the next attempt.
     */
    private fun sendStoredReports() {
        val stored = factory.dao.select(ReportsTable.REPORTS_TABLE, orderBy = "_id") {
            PackagesReport(packages = emptyList())
        }
        for (row in stored) {
            val packages = try {
                readPackages(row.packagesJson)
            } catch (e: JSONException) {
                // A report that cannot be read back can never be sent.
                Logger.error("Report [${row.uuid}] is unreadable and is dropped", e)
                deleteReport(row.idKey)
                continue
            }
            val report = PackagesReport(row.idKey, row.userId, row.packagesJson, packages, row.uuid)
            send(report)
        }
    }

    /**
     * Deletes the report once the backend accepts it.
     */
    private fun send(report: PackagesReport) {
        val outcome = factory.backend.sendReport(
            factory.appId,
            BackendMessage(report.json, identifiersFor(report.userId)),
            report.uuid
        )
        when (outcome) {
            Outcome.OutcomeOk -> {
                deleteReport(report.idKey)
                Logger.debug("Report [${report.uuid}] sent")
            }
            Outcome.OutcomeError -> Logger.debug("Report [${report.uuid}] kept for a later attempt")
        }
    }

    private fun deleteReport(idKey: Long) {
        factory.dao.delete(ReportsTable.REPORTS_TABLE, listOf(EventParam("_id", SqlValue.Long(idKey))))
    }

    /**
     * The current identifiers, with the user ids of the report's user when that is not the
     * active user.
     */
    private fun identifiersFor(userId: Long): Identifiers {
        val identifiers = factory.projectService.identifiers
        if (userId == factory.userService.activeUser.idKey) return identifiers
        val user = factory.userService.getAllUsers().firstOrNull { it.idKey == userId } ?: return identifiers
        return identifiers.copy(userId = user.userId, previousUserId = null)
    }

    /**
     * The inverse of PackageInfo.toJson over the stored packages array.
     */
    private fun readPackages(packagesJson: String?): List<PackageInfo> {
        val array = JSONArray(packagesJson ?: "[]")
        return (0 until array.length()).map { index ->
            val json = array.getJSONObject(index)
            val events = json.optJSONArray("events")?.let { list ->
                (0 until list.length()).map { list.getJSONObject(it).toString() }
            }
            PackageInfo(
                json.getString("language"),
                json.stringOrNull("appVersion"),
                json.stringOrNull("appBuildVersion"),
                json.getString("sdkVersion"),
                json.getLong("sdkCodeVersion"),
                json.stringOrNull("bundle"),
                json.stringOrNull("engine"),
                json.stringOrNull("installationSource") ?: "",
                events
            )
        }
    }

    private companion object {
        val EVENT_COLUMNS = listOf(
            SelectParameter("_id", LongColumn),
            SelectParameter(EventsTable.USER_ID, LongColumn),
            SelectParameter(EventsTable.EVENT_JSON, StringColumn)
        )
    }
}
