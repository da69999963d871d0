/*
 * Writes each stored model through DatabaseDao and reads it back with select, which fills the
 * empty instance given by the create lambda from the row. Three models are compared whole; for the
 * others only the fields that survive storage are compared. The second test checks how a null
 * string in a where clause works with the JEST_ONE and EXCEPT_ONE operators.
 */
package com.eltenix.analytics

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.internal.backend.repository.RequestParameter
import com.eltenix.analytics.internal.backend.repository.UserProperties
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsProject
import com.eltenix.analytics.internal.domain.events.abTests.Experiment
import com.eltenix.analytics.internal.domain.events.correncyPayment.PaymentMark
import com.eltenix.analytics.internal.domain.events.correncyPayment.RestoreMark
import com.eltenix.analytics.internal.domain.events.currencyAccrual.CurrencyAccrual
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResource
import com.eltenix.analytics.internal.domain.events.currencyAccrual.ResourceAccrualType
import com.eltenix.analytics.internal.domain.events.people.PeopleCard
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterLong
import com.eltenix.analytics.internal.domain.events.reports.PackagesReport
import com.eltenix.analytics.internal.storage.DatabaseDao
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.ComparisonOperator
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Each model the services store, written through the DAO and read back.
 */
@RunWith(RobolectricTestRunner::class)
class StorageTest {
    /**
     * Uses the Robolectric application's database directly; nothing in these tests starts the SDK.
     */
    private val dao = DatabaseDao(RuntimeEnvironment.getApplication())

    /**
     * Selects the whole table and takes single, so the table must hold only this row; a second
     * roundTrip on the same table would fail.
     */
    private fun <T : DbModel> roundTrip(table: String, model: T, create: () -> T): T {
        dao.insert(table, model)
        return dao.select(table, create = create).single()
    }

    @Test
    fun modelsReadBackAsWritten() {
        val mark = PaymentMark(0, 1, "order-1")
        // The placeholder only gives select an instance to fill, so equality holds only if every
        // compared field was written and read back.
        assertEquals(mark, roundTrip("paymentMarks", mark) { PaymentMark(0, 0, "") })

        val accrual = CurrencyAccrual(0, 1, DTDAccrualType.Bought, "gold", 5, "shop", 123)
        assertEquals(accrual, roundTrip("currencyAccrualResources", accrual) { CurrencyAccrual(0, 0, DTDAccrualType.Bought, "", 0, "", 0) })

        // updateData restores neither userId nor type (LevelResource.kt:89-108).
        val resource = roundTrip("levelResource", LevelResource(0, 1, ResourceAccrualType.Spent, "gold", 7)) { LevelResource(0, 0, ResourceAccrualType.Spent, "", 0) }
        assertEquals(listOf("gold", 7L), listOf(resource.name, resource.amount))

        val project = AbTestsProject(0, 1, 3, UserProperties("US"))
        // The nested UserProperties must come back as well, since the whole project is compared.
        assertEquals(project, roundTrip("abTestProject", project) { AbTestsProject() })

        val restore = roundTrip("subscriptions", RestoreMark(0, 1, true)) { RestoreMark(0, 0, false) }
        // projectId is the second constructor argument, 1, and the flag true must survive as a
        // boolean.
        assertEquals(listOf(1L, true), listOf(restore.projectId, restore.alreadySendRestoreEvent))

        val card = roundTrip("peopleCards", PeopleCard(userId = 1, properties = mapOf("coins" to PeopleParameterLong(3)), updated = true)) { PeopleCard() }
        // The one property is stored as the JSON text of an array of single-key objects,
        // [{"coins":3}]; cleared was never passed and reads back false.
        assertEquals(listOf(1L, """[{"coins":3}]""", true, false), listOf(card.userId, card.json, card.updated, card.cleared))

        val report = PackagesReport(userId = 1, packagesJson = "[]", packages = emptyList())
        val storedReport = roundTrip("reports", report) { PackagesReport(packages = emptyList()) }
        // idKey and uuid are compared with the written report, so the row keeps the model's values
        // rather than any the placeholder made.
        assertEquals(listOf(report.idKey, 1L, "[]", report.uuid), listOf(storedReport.idKey, storedReport.userId, storedReport.packagesJson, storedReport.uuid))

        val experiment = Experiment(projectId = 1, experimentId = 101, creationDate = 1, updateDate = 2, completionDate = 3, isTesting = true,
            parameters = listOf(RequestParameter("A", mapOf("coins" to 100))))
        val storedExperiment = roundTrip("abTestExperiments", experiment) { Experiment() }
        // parameters, a list holding a map, must come back equal to the original list.
        assertEquals(listOf(1L, 101L, 1L, 2L, 3L, true, experiment.parameters),
            with(storedExperiment) { listOf(projectId, experimentId, creationDate, updateDate, completionDate, isTesting, parameters) })
    }

    @Test
    fun aNullStringSelectsTheRowsWithoutAValue() {
        // Only these two rows may be in reports, or the single-user lists asserted below would not
        // match.
        dao.insert("reports", PackagesReport(userId = 1, packagesJson = null, packages = emptyList()))
        dao.insert("reports", PackagesReport(userId = 2, packagesJson = "[]", packages = emptyList()))
        val where = listOf(EventParam("packagesJson", SqlValue.StringOrNull(null)))
        fun users(operator: ComparisonOperator) =
            dao.select("reports", where = where, operator = operator) { PackagesReport(packages = emptyList()) }.map { it.userId }
        // With a null StringOrNull in the where list, JEST_ONE picks the row without a value (user
        // 1) and EXCEPT_ONE the one with "[]" (user 2).
        assertEquals(listOf(1L), users(ComparisonOperator.JEST_ONE))
        assertEquals(listOf(2L), users(ComparisonOperator.EXCEPT_ONE))
    }
}
