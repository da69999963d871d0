package com.eltenix.analytics.internal.services

import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.backend.repository.BackendMessage
import com.eltenix.analytics.internal.backend.repository.EltenixIds
import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.domain.events.correncyPayment.PaymentMark
import com.eltenix.analytics.internal.domain.events.correncyPayment.PurchaseInfo
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.DTDPlatformOwner
import com.eltenix.analytics.internal.modues.analytics.SdkInfo
import com.eltenix.analytics.internal.modues.messaging.objects.MessagingRequestObject
import com.eltenix.analytics.internal.platform.DeviceConstants
import com.eltenix.analytics.internal.platform.DeviceResolution
import com.eltenix.analytics.internal.platform.GoogleAdvertisingIdResult
import com.eltenix.analytics.internal.platform.repository.android.AppInfo
import com.eltenix.analytics.internal.platform.repository.playservice.InstallReferrerState
import com.eltenix.analytics.internal.platform.repository.playservice.ReferrerConnection
import com.eltenix.analytics.internal.platform.repository.playservice.ReferrerStateCallback
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.ColumnType
import com.eltenix.analytics.internal.storage.sqlite.DeviceIdentifiersTable
import com.eltenix.analytics.internal.storage.sqlite.EventsTable
import com.eltenix.analytics.internal.storage.sqlite.LongColumn
import com.eltenix.analytics.internal.storage.sqlite.NullableLongColumn
import com.eltenix.analytics.internal.storage.sqlite.NullableStringColumn
import com.eltenix.analytics.internal.storage.sqlite.ProjectsTable
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import com.eltenix.analytics.internal.storage.sqlite.StringColumn
import com.eltenix.analytics.internal.validator.Validator
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID

/**
 * The project of factory.appId: its projects row (created on first use), its deviceIdentifiers
 * row (created on first use with a generated device id and uuid), its payment marks, the stored
 * analytics config and the platform data.
 */
internal class ProjectService(private val factory: ServicesFactory) {

    val appId: String
        get() = factory.appId

    /**
     * projects._id of this app. applicationKey is UNIQUE, so the row is looked up before it is
     * created. The key is compared in Kotlin: a string where-clause would use LIKE.
     */
    val projectId: Long by lazy {
        val existing = factory.dao.select(ProjectsTable.PROJECTS_TABLE, PROJECT_KEY_COLUMNS)
            .firstOrNull { (it.findValue(ProjectsTable.APP_KEY) as? SqlValue.String)?.value == factory.appId }
        (existing?.findValue("_id") as? SqlValue.Long)?.value ?: createProject()
    }

    /**
     * The configuration JSON kept in projects.configuration ("{}" until a config is applied).
     */
    val configuration: String
        get() = cachedConfiguration ?: readConfiguration().also { cachedConfiguration = it }

    @Volatile
    private var cachedConfiguration: String? = null

    /**
     * The most currency names one accrual or level event carries.
     */
    val numberOfCurrencies: Int
        get() = MAX_CURRENCIES

    val deviceIdentifiers: DeviceIds
        get() {
            val row = deviceRow()
            return DeviceIds(row.deviceId, row.ids.eltenixId ?: 0L, row.uuid)
        }

    /**
     * The stored backend ids (each null until the backend has given it).
     */
    val eltenixIds: EltenixIds
        get() = deviceRow().ids

    /**
     * The ids every backend request carries: the device ids, the active user's ids (the default
     * user sends none) and the stored backend ids.
     */
    val identifiers: Identifiers
        get() {
            val row = deviceRow()
            val userService = factory.userService
            return Identifiers(
                deviceId = row.deviceId,
                previousDeviceId = row.previousDeviceId,
                userId = userService.activeUserId?.takeIf { it.isNotEmpty() },
                previousUserId = userService.previousUserId?.takeIf { it.isNotEmpty() },
                eltenixId = row.ids.eltenixId,
                crossPlatformEltenixId = row.ids.crossPlatformEltenixId,
                eltenixIdTimestamp = row.ids.eltenixIdTimestamp
            )
        }

    val deviceConstants: DeviceConstants
        get() = factory.gateway.deviceConstants

    val deviceResolution: DeviceResolution
        get() = factory.gateway.deviceResolution

    val advertisingId: GoogleAdvertisingIdResult
        get() = factory.gateway.advertisingIdResult

    /**
     * Whose services the device runs on: Google when the Google advertising id can be read, else
     * Huawei when a Huawei token can, else Other.
     */
    val deviceOwner: DTDPlatformOwner
        get() = when {
            factory.gateway.advertisingIdResult is GoogleAdvertisingIdResult.AdvertisingId -> DTDPlatformOwner.Google
            factory.gateway.huaweiTokenData.tokenId != null -> DTDPlatformOwner.Huawei
            else -> DTDPlatformOwner.Other
        }

    val sdkVersion: String
        get() = SdkInfo.version

    /**
     * projects.isReferralSent (a TEXT column holding "1" or "0").
     */
    var isRefererSent: Boolean
        get() = (readProject(ProjectsTable.IS_REFERRAL_SENT, NullableStringColumn) as? SqlValue.StringOrNull)
            ?.value.let { it == "1" || it.equals("true", ignoreCase = true) }
        set(value) = writeProject(EventParam(ProjectsTable.IS_REFERRAL_SENT, SqlValue.String(if (value) "1" else "0")))

    /**
     * projects.trackingAvailable; tracking is on until it is turned off.
     */
    var trackingAvailable: Boolean
        get() = (readProject(ProjectsTable.TRACKING_AVAILABLE, NullableLongColumn) as? SqlValue.LongOrNull)
            ?.value?.let { it != 0L } ?: true
        set(value) = writeProject(EventParam(ProjectsTable.TRACKING_AVAILABLE, SqlValue.Boolean(value)))

    /**
     * A SHA-256 hex digest (64 characters, the Play Billing limit) of the active user id, or of
     * the device id for the default user.
     */
    val obfuscatedAccountId: String
        get() {
            val source = factory.userService.activeUserId?.takeIf { it.isNotEmpty() }
                ?: deviceIdentifiers.deviceIdentifier
            return MessageDigest.getInstance("SHA-256").digest(source.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        }

    /**
     * The config's "userCounting" flag (true when absent).
     */
    val isUserCounting: Boolean
        get() = configFlag("userCounting", true)

    /**
     * The number of stored events, of every user.
     */
    fun storedEventsCount(): Int = factory.dao.count(EventsTable.EVENTS_TABLE)

    fun isCurrencyPaymentMarked(orderId: String): Boolean = paymentMarks().any { it.orderId == orderId }

    fun markCurrencyPayment(orderId: String) {
        factory.dao.insert(PAYMENT_MARKS_TABLE, PaymentMark(0L, projectId, orderId))
    }

    /**
     * Groups the purchases by product, with their order ids (the purchase token when a purchase
     * has no order id). A purchase whose purchaseState is not 0 (purchased) is left out.
     */
    fun getActualPurchaseList(history: List<JSONObject>): List<PurchaseInfo> {
        val byProduct = LinkedHashMap<String, LinkedHashSet<String>>()
        history.forEach { purchase ->
            if (purchase.has("purchaseState") && purchase.optInt("purchaseState", PURCHASED) != PURCHASED) {
                return@forEach
            }
            val transactionId = purchase.stringOrNull("orderId") ?: purchase.stringOrNull("purchaseToken")
                ?: return@forEach
            productIds(purchase).forEach { productId ->
                byProduct.getOrPut(productId) { LinkedHashSet() }.add(transactionId)
            }
        }
        return byProduct.map { (productId, transactions) -> PurchaseInfo(productId, JSONArray(transactions.toList())) }
    }

    /**
     * Stores the config and the time it was saved, then hands its exclusions to the validator.
     */
    fun applyConfig(config: ConfigEntry) {
        writeProject(
            EventParam(ProjectsTable.CONFIGURATION, SqlValue.String(config.configuration)),
            EventParam(ProjectsTable.SAVED_TIME, SqlValue.Long(System.currentTimeMillis()))
        )
        cachedConfiguration = config.configuration
        updateValidator()
    }

    fun checkIfNeedRemoveUsersData(config: ConfigEntry): Boolean = config.removeInactiveUsersData

    /**
     * Hands the stored configuration to the validator, which reads its exclusions.
     */
    fun updateValidator() {
        Validator.setExclusions(configuration)
    }

    fun getAppData(): AppInfo = factory.container.applicationRepository.androidApplication

    /**
     * Reads the install referrer and passes its utm values on, on the incoming queue. Nothing is
     * passed when the referrer is unavailable or carries no utm value.
     */
    fun getReferrerData(callback: (Map<DTDReferralProperty, String>) -> Unit) {
        val repository = factory.container.installReferrerRepository
        repository.requestReferrer(object : ReferrerStateCallback {
            override fun onStateChanged(state: InstallReferrerState) {
                if (state is InstallReferrerState.Data) {
                    val utm = parseReferrer(state.installReferrer)
                    if (utm.isNotEmpty()) {
                        QueueManager.runIncoming { callback(utm) }
                    } else {
                        Logger.debug("The install referrer [${state.installReferrer}] has no utm values")
                    }
                } else {
                    Logger.debug("The install referrer is not available: $state")
                }
                // The connection is ended off the client's callback.
                QueueManager.runIncoming {
                    repository.disconnect(object : ReferrerConnection {
                        override fun reportUnavailable() = Logger.debug("The install referrer service is unavailable")
                        override fun reportDisconnected() = Logger.debug("The install referrer service is disconnected")
                    })
                }
            }

            override fun onDisconnected() {
                Logger.debug("The install referrer service disconnected")
            }
        })
    }

    /**
     * Writes the backend ids as given; nulls clear them.
     */
    fun setEltenixIds(ids: EltenixIds) {
        factory.dao.update(
            DeviceIdentifiersTable.IDENTIFIERS_TABLE,
            listOf(
                EventParam(DeviceIdentifiersTable.ELTENIX_IDENTIFIER, SqlValue.LongOrNull(ids.eltenixId)),
                EventParam(DeviceIdentifiersTable.CROSS_PLATFORM_ELTENIX_IDENTIFIER, SqlValue.LongOrNull(ids.crossPlatformEltenixId)),
                EventParam(DeviceIdentifiersTable.ELTENIX_IDENTIFIER_TIMESTAMP, SqlValue.LongOrNull(ids.eltenixIdTimestamp))
            ),
            listOf(EventParam("_id", SqlValue.Long(deviceRowKey)))
        )
    }

    /**
     * Fetches the push categories with a MessagingRequestObject and stores each one (its id, and
     * its buttons as JSON text) in place of the stored ones. An empty answer, which is also what
     * a failed request gives, keeps the stored categories.
     */
    fun receiveMessagingCategories() {
        val app = factory.gateway.applicationData
        val request = MessagingRequestObject(app.sdkVersion, app.sdkCodeVersion, app.appVersion, deviceConstants.language)
        val body = JSONObject().apply {
            put("sdkVersion", request.sdkVersion)
            put("sdkCodeVersion", request.sdkCodeVersion)
            put("appVersion", request.appVersion)
            put("categoriesVersion", request.categoriesVersion)
            put("language", request.language)
        }
        val categories = try {
            factory.backend.fetchMessagingConfig(appId, BackendMessage(body.toString(), identifiers)).items
        } catch (e: JSONException) {
            Logger.error("The messaging categories could not be read", e)
            return
        }
        if (categories.isEmpty()) return
        factory.dao.delete(MESSAGING_CATEGORY_TABLE)
        categories.forEach { category ->
            val buttons = JSONArray()
            category.buttons.forEach {
                buttons.put(JSONObject().put("id", it.id).put("activationMode", it.activationMode).put("text", it.text))
            }
            factory.dao.insert(
                MESSAGING_CATEGORY_TABLE,
                listOf(
                    EventParam("identifier", SqlValue.String(category.id)),
                    EventParam("buttons", SqlValue.String(buttons.toString()))
                )
            )
        }
        Logger.debug("Messaging categories stored: ${categories.map { it.id }}")
    }

    private fun createProject(): Long {
        val app = factory.gateway.applicationData
        val id = factory.dao.insert(
            ProjectsTable.PROJECTS_TABLE,
            listOf(
                EventParam(ProjectsTable.APP_KEY, SqlValue.String(factory.appId)),
                EventParam(ProjectsTable.TRACKING_AVAILABLE, SqlValue.Boolean(true)),
                EventParam(ProjectsTable.APP_BUNDLE, SqlValue.String(app.bundle)),
                EventParam(ProjectsTable.APP_VERSION, SqlValue.String(app.appVersion)),
                EventParam(ProjectsTable.APP_BUILD_VERSION, SqlValue.StringOrNull(app.appBuildVersion)),
                EventParam(ProjectsTable.CONFIGURATION, SqlValue.String("{}")),
                EventParam(ProjectsTable.IS_REFERRAL_SENT, SqlValue.String("0"))
            )
        )
        check(id != -1L) { "The projects row for [${factory.appId}] could not be created" }
        Logger.debug("Project [${factory.appId}] created")
        return id
    }

    private fun projectWhere() = listOf(EventParam("_id", SqlValue.Long(projectId)))

    /**
     * One column of this app's projects row.
     */
    fun readProject(column: String, type: ColumnType): SqlValue? =
        factory.dao.select(ProjectsTable.PROJECTS_TABLE, listOf(SelectParameter(column, type)), projectWhere())
            .firstOrNull()?.findValue(column)

    fun writeProject(vararg params: EventParam) {
        factory.dao.update(ProjectsTable.PROJECTS_TABLE, params.toList(), projectWhere())
    }

    private fun readConfiguration(): String =
        (readProject(ProjectsTable.CONFIGURATION, NullableStringColumn) as? SqlValue.StringOrNull)?.value ?: "{}"

    /**
     * A flag of the stored configuration (default when absent or unreadable).
     */
    fun configFlag(name: String, default: Boolean): Boolean =
        try {
            JSONObject(configuration).optBoolean(name, default)
        } catch (e: JSONException) {
            Logger.warning("The stored configuration is not valid JSON", e)
            default
        }

    private fun paymentMarks(): List<PaymentMark> =
        factory.dao.select(
            PAYMENT_MARKS_TABLE,
            listOf(EventParam("projectId", SqlValue.Long(projectId)))
        ) { PaymentMark(0L, projectId, "") }

    /**
     * deviceIdentifiers._id of this project; the row is created with a generated device id and
     * uuid on first use.
     */
    private val deviceRowKey: Long by lazy {
        val where = listOf(EventParam(DeviceIdentifiersTable.PROJECT_IDENTIFIER, SqlValue.Long(projectId)))
        val existing = factory.dao.select(
            DeviceIdentifiersTable.IDENTIFIERS_TABLE,
            listOf(SelectParameter("_id", LongColumn)),
            where
        ).firstOrNull()
        (existing?.findValue("_id") as? SqlValue.Long)?.value ?: factory.dao.insert(
            DeviceIdentifiersTable.IDENTIFIERS_TABLE,
            listOf(
                EventParam(DeviceIdentifiersTable.PROJECT_IDENTIFIER, SqlValue.Long(projectId)),
                EventParam(DeviceIdentifiersTable.DEVICE_IDENTIFIER, SqlValue.String(UUID.randomUUID().toString())),
                EventParam(DeviceIdentifiersTable.UUID, SqlValue.String(UUID.randomUUID().toString()))
            )
        ).also { Logger.debug("Device identifiers created") }
    }

    private class DeviceRow(val deviceId: String, val previousDeviceId: String?, val uuid: String, val ids: EltenixIds)

    private fun deviceRow(): DeviceRow {
        val record: SelectRecords? = factory.dao.select(
            DeviceIdentifiersTable.IDENTIFIERS_TABLE,
            DEVICE_COLUMNS,
            listOf(EventParam("_id", SqlValue.Long(deviceRowKey)))
        ).firstOrNull()
        fun string(name: String) = (record?.findValue(name) as? SqlValue.StringOrNull)?.value
        fun long(name: String) = (record?.findValue(name) as? SqlValue.LongOrNull)?.value
        return DeviceRow(
            deviceId = string(DeviceIdentifiersTable.DEVICE_IDENTIFIER).orEmpty(),
            previousDeviceId = string(DeviceIdentifiersTable.PREVIOUS_DEVICE_IDENTIFIER),
            uuid = string(DeviceIdentifiersTable.UUID).orEmpty(),
            ids = EltenixIds(
                long(DeviceIdentifiersTable.ELTENIX_IDENTIFIER),
                long(DeviceIdentifiersTable.CROSS_PLATFORM_ELTENIX_IDENTIFIER),
                long(DeviceIdentifiersTable.ELTENIX_IDENTIFIER_TIMESTAMP)
            )
        )
    }

    /**
     * "productId", or each entry of "productIds" (newer Play Billing purchases).
     */
    private fun productIds(purchase: JSONObject): List<String> {
        purchase.stringOrNull("productId")?.let { return listOf(it) }
        val array = purchase.optJSONArray("productIds") ?: return emptyList()
        return (0 until array.length()).mapNotNull { array.optString(it).takeIf { id -> id.isNotEmpty() } }
    }

    private fun JSONObject.stringOrNull(name: String): String? =
        if (has(name) && !isNull(name)) optString(name).takeIf { it.isNotEmpty() } else null

    /**
     * Reads "utm_source=…&utm_medium=…" (decoded once more when the whole string arrives
     * URL-encoded); other keys and empty values are left out.
     */
    private fun parseReferrer(referrer: String): Map<DTDReferralProperty, String> {
        val text = if (!referrer.contains('=') && referrer.contains("%3D", ignoreCase = true)) decode(referrer) else referrer
        val result = LinkedHashMap<DTDReferralProperty, String>()
        text.split('&').forEach { part ->
            val index = part.indexOf('=')
            if (index <= 0) return@forEach
            val property = UTM_PROPERTIES[part.substring(0, index).trim().lowercase()] ?: return@forEach
            val value = decode(part.substring(index + 1)).trim()
            if (value.isNotEmpty()) result[property] = value
        }
        return result
    }

    private fun decode(text: String): String =
        try {
            URLDecoder.decode(text, "UTF-8")
        } catch (e: IllegalArgumentException) {
            text
        }

    private companion object {
        const val PAYMENT_MARKS_TABLE = "paymentMarks"
        const val MESSAGING_CATEGORY_TABLE = "messagingCategory"
        const val MAX_CURRENCIES = 100
        const val PURCHASED = 0

        val PROJECT_KEY_COLUMNS = listOf(
            SelectParameter("_id", LongColumn),
            SelectParameter(ProjectsTable.APP_KEY, StringColumn)
        )

        val DEVICE_COLUMNS = listOf(
            SelectParameter(DeviceIdentifiersTable.DEVICE_IDENTIFIER, NullableStringColumn),
            SelectParameter(DeviceIdentifiersTable.PREVIOUS_DEVICE_IDENTIFIER, NullableStringColumn),
            SelectParameter(DeviceIdentifiersTable.ELTENIX_IDENTIFIER, NullableLongColumn),
            SelectParameter(DeviceIdentifiersTable.CROSS_PLATFORM_ELTENIX_IDENTIFIER, NullableLongColumn),
            SelectParameter(DeviceIdentifiersTable.ELTENIX_IDENTIFIER_TIMESTAMP, NullableLongColumn),
            SelectParameter(DeviceIdentifiersTable.UUID, NullableStringColumn)
        )

        val UTM_PROPERTIES = mapOf(
            "utm_source" to DTDReferralProperty.Source,
            "utm_campaign" to DTDReferralProperty.Campaign,
            "utm_content" to DTDReferralProperty.Content,
            "utm_medium" to DTDReferralProperty.Medium,
            "utm_term" to DTDReferralProperty.Term
        )
    }
}
