/*
 * Turns public analytics calls into queued events. Each sender reads the current session id, user
 * level and progression location from shared services, builds an event and hands it to the events
 * service, and many then ask the report service to flush the buffer. Session lifecycle ties the
 * parts together: startSdk replays stored currency accruals for stored users, queues device info,
 * opens a session and requests configuration and backend identifiers, while startActivity and
 * stopActivity bracket each session with start and end events, timers and a session service.
 * Currency and level resources build up in their services and are sent and cleared on level,
 * accrual and user-switch paths. Most senders return silently when there is no current session id.
 */
package com.eltenix.analytics.internal.modues.analytics

import android.content.Context

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.external.analytics.getAccrualType
import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.AdRevenueEvent
import com.eltenix.analytics.internal.domain.events.BalanceEvent
import com.eltenix.analytics.internal.domain.events.DeviceInfoEvent
import com.eltenix.analytics.internal.domain.events.LevelUpEvent
import com.eltenix.analytics.internal.domain.events.ReferrerEvent
import com.eltenix.analytics.internal.domain.events.Resources
import com.eltenix.analytics.internal.domain.events.TrackingAllowedEvent
import com.eltenix.analytics.internal.domain.events.AnalyticsEvent
import com.eltenix.analytics.internal.domain.events.correncyPayment.PaymentType
import com.eltenix.analytics.internal.domain.events.correncyPayment.RealPaymentEvent
import com.eltenix.analytics.internal.domain.events.correncyPayment.RestoredPurchasesEvent
import com.eltenix.analytics.internal.domain.events.correncyPayment.SubscriptionPaymentEvent
import com.eltenix.analytics.internal.domain.events.correncyPayment.PurchaseEvent
import com.eltenix.analytics.internal.domain.events.currencyAccrual.CurrencyAccrualEvent
import com.eltenix.analytics.internal.domain.events.currencyAccrual.CurrencyAccrual
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResource
import com.eltenix.analytics.internal.domain.events.currencyAccrual.ResourceAccrualType
import com.eltenix.analytics.internal.domain.events.customEvent.CustomEvent
import com.eltenix.analytics.internal.domain.events.people.PeopleEvent
import com.eltenix.analytics.internal.domain.events.progressionEvent.ProgressionLocation
import com.eltenix.analytics.internal.domain.events.progressionEvent.ProgressionFinishEvent
import com.eltenix.analytics.internal.domain.events.progressionEvent.ProgressionResult
import com.eltenix.analytics.internal.domain.events.session.SessionStartEvent
import com.eltenix.analytics.internal.domain.events.session.SessionEndEvent
import com.eltenix.analytics.internal.domain.events.socialNetwork.SocialNetworkEvent
import com.eltenix.analytics.internal.domain.events.socialNetwork.SocialNetworkPostEvent
import com.eltenix.analytics.internal.domain.events.tutorial.TutorialStepEvent
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.DTDPlatformOwner
import com.eltenix.analytics.internal.modues.observers.PlatformObserver
import com.eltenix.analytics.internal.platform.GoogleAdvertisingIdResult
import com.eltenix.analytics.internal.utils.Services
import com.eltenix.analytics.internal.validator.PaymentData
import com.eltenix.analytics.internal.validator.SocialNetworkPostData
import com.eltenix.analytics.internal.validator.ValidateAdImpressionData
import com.eltenix.analytics.internal.validator.Validator

import org.json.JSONObject

import kotlin.math.ceil

/**
 * Implements the backend interface for the public API and a platform observer. All persistent
 * state lives in the services taken from servicesFactory; the class itself keeps only the started
 * flag and the identifiers callback.
 */
internal class EventsTracker(
    val servicesFactory: ServicesFactory,
    context: Context
) : AnalyticsBackend, PlatformObserver {

    val projectService = servicesFactory.projectService
    val userService = servicesFactory.userService
    val activityService = servicesFactory.activityService
    private val analyticsConfigService = servicesFactory.analyticsConfigService
    private val currencyAccrualService = servicesFactory.currencyAccrualService
    val eventsService = servicesFactory.eventsService
    val reportService = servicesFactory.reportService
    private val levelResourceService = servicesFactory.levelResourceService
    val timerService = servicesFactory.timerService
    private val peopleService = servicesFactory.peopleService
    val subscriptionService = servicesFactory.subscriptionService
    /**
     * Built from the application context and used only to start and stop the session service
     * around each activity.
     */
    private val services = Services(context.applicationContext)

    /**
     * Set at the end of startSdk; setTrackingAvailability uses it to choose between a full
     * startSdk and only restarting the session and requests.
     */
    private var sdkStarted = false

    /**
     * Builds one accrual event from the bought and earned totals for the project's number of
     * currencies, then clears those stored accruals so they are not reported twice. A null
     * requiredUser means the active user, so the event goes through the default addEvent and
     * removeResourcesForActiveUser. startSdk passes a stored user and that user's last accrual
     * time, so replayed events keep their own session and time.
     */
    fun sendCurrencyAccrualEvent(
        sessionId: Long,
        userLevel: Int,
        timestamp: Long?,
        requiredUser: User?
    ) {
        val currencies = projectService.numberOfCurrencies

        val earnedResources = currencyAccrualService.getEarnedResources(currencies, requiredUser)
        val boughtResources = currencyAccrualService.getBoughtResources(currencies, requiredUser)

        val currencyAccrualEvent =
            CurrencyAccrualEvent(userLevel, boughtResources, earnedResources, sessionId)

        // Only a non-null timestamp replaces the event's own time; sendPendingCurrencyAccrual
        // always passes null.
        timestamp?.let { currencyAccrualEvent.timestamp = it }

        if (requiredUser != null) {
            eventsService.addEvent(currencyAccrualEvent, requiredUser)
            currencyAccrualService.removeResources(requiredUser)
        } else {
            eventsService.addEvent(currencyAccrualEvent)
            currencyAccrualService.removeResourcesForActiveUser()
        }
    }

    /**
     * Receives the stored backend identifier; it is set through setOnIdentifiersUpdate and may
     * stay null, so every call is null-safe.
     */
    private var onIdentifiersUpdate: ((Long) -> Unit)? = null

    override fun invokeIdentifiersCallback() {
        val deviceIdentifiers = projectService.deviceIdentifiers
        onIdentifiersUpdate?.invoke(deviceIdentifiers.eltenixId)
    }

    /**
     * Flushes accruals gathered since the last flush under the current session and level, and does
     * nothing without a session or stored accrual. Callers run it before the level or user changes
     * so the totals land on the old level and user.
     */
    fun sendPendingCurrencyAccrual() {
        val sessionId = activityService.sessionId ?: return
        if (currencyAccrualService.isContainsCurrencyAccrual) {
            val userLevel = userService.userLevel
            sendCurrencyAccrualEvent(sessionId, userLevel, null, null)
        }
    }

    /**
     * Returns a one-element list with the started progression's name, or null when none is
     * running; the event senders pass this as their location.
     */
    fun getLocationList(): List<String>? {
        return userService.location?.eventName?.let { listOf(it) }
    }

    fun sendDeviceInfoEvent() {
        // Skips the whole event when the validator excludes the device-info code.
        if (Validator.isExcluded("di", null)) return
        val deviceConstants = projectService.deviceConstants
        val deviceResolution = projectService.deviceResolution
        val advertisingId = projectService.advertisingId
        val deviceIdentifiers = projectService.deviceIdentifiers

        // Defaults used when the advertising id result is not an AdvertisingId: limited ad
        // tracking and no token.
        var limitAdTracking = true
        var token: String? = null

        if (advertisingId is GoogleAdvertisingIdResult.AdvertisingId) {
            limitAdTracking = advertisingId.isLimitAdTrackingEnabled
            token = advertisingId.token
        }

        // Root status goes in as 1 or 0.
        val deviceInfoEvent = DeviceInfoEvent(
            deviceConstants.deviceVersionKey,
            deviceConstants.osKey,
            deviceResolution.screenDPI,
            deviceResolution.screenResolution,
            deviceResolution.screenInches,
            deviceConstants.manufacturer,
            deviceConstants.model,
            deviceConstants.timezoneOffset,
            if (deviceConstants.isRooted) 1 else 0,
            limitAdTracking,
            deviceConstants.userAgent,
            null,
            token,
            deviceIdentifiers.uuid,
            null,
            deviceConstants.deviceType
        )

        // Android id and instance id are attached only when the platform owner is anything but
        // Other.
        if (projectService.deviceOwner != DTDPlatformOwner.Other) {
            deviceInfoEvent.androidId = deviceConstants.androidId
            deviceInfoEvent.instanceId = deviceConstants.odin
        }

        eventsService.addEvent(deviceInfoEvent)
    }

    /**
     * Startup order: stored accruals are replayed first under their own sessions, device info is
     * queued before startActivity opens the new session, and the config and identifier requests
     * follow the flushes. Returns without setting sdkStarted when an activity is already active.
     */
    fun startSdk() {
        if (sdkStarted)
            Logger.error("The SDK is already running!")

        if (activityService.isActive) {
            Logger.error("Activity cannot be launched before the SDK starts!")
            return
        }

        // Users are replayed in sessionId order; Kotlin's sortedBy puts null ids first, and those
        // users, like users with no last accrual time, send nothing. Example: users with session
        // ids 7 and 3 are flushed as 3 then 7, each with its stored timestamp.
        userService.getAllUsers()
            .sortedBy { it.sessionId }
            .forEach { user ->
                user.sessionId?.let { sessionId ->
                    currencyAccrualService.getLastCreatedTime(user)?.let { timestamp ->
                        sendCurrencyAccrualEvent(sessionId, user.level, timestamp, user)
                    }
                }
            }

        sendDeviceInfoEvent()
        startActivity()

        // Referrer data is requested only while the project service says it has not been sent and
        // the referrer code is not excluded; the result arrives through sendReferralProperties.
        if (
            !Validator.isExcluded("rf", null)
            && !projectService.isRefererSent
        ) {
            projectService.getReferrerData(this::sendReferralProperties)
        }

        // Passing true forces a people event even when the people service reports nothing changed.
        sendPeopleEvent(true)
        reportService.sendBufferedEvents()

        projectService.updateValidator()

        analyticsConfigService.receiveAnalyticsConfig()

        // Backend ids are requested when none are stored, a reset is needed, or a request is
        // always required. Otherwise the callback receives the cached eltenixId immediately.
        if (
            !userService.hasElteNixIds() || userService.needResetElteNixIds() || userService.alwaysNeedRequest()
        ) {
            analyticsConfigService.receiveUserBackendIds()
        } else {
            val deviceIdentifiers = projectService.deviceIdentifiers
            onIdentifiersUpdate?.invoke(deviceIdentifiers.eltenixId)
        }

        sdkStarted = true
    }

    override fun getSdkVersion(completionHandler: (String) -> Unit) =
        completionHandler(projectService.sdkVersion)

    override fun getDeviceId(completionHandler: (String) -> Unit) =
        completionHandler(projectService.deviceIdentifiers.deviceIdentifier)

    override fun getTrackingAvailability(completionHandler: (Boolean) -> Unit) =
        completionHandler(projectService.trackingAvailable)

    /**
     * Kept here for the cached-id path in startSdk and for invokeIdentifiersCallback, and
     * forwarded so identifiers fetched by the config service reach the same callback; null clears
     * it in both places.
     */
    fun setOnIdentifiersUpdate(callback: ((Long) -> Unit)?) {
        onIdentifiersUpdate = callback
        analyticsConfigService.setOnIdentifiersUpdate(callback)
    }

    /**
     * Unlike reportService.sendBufferedEvents alone, first queues a people event when the people
     * service has pending changes.
     */
    override fun sendBufferedEvents() {
        sendPeopleEvent(false)
        reportService.sendBufferedEvents()
    }

    /**
     * The session service is started on every call, even when a session is already active or
     * tracking is off. A start event is queued and flushed only when activityService.startActivity
     * reports a new session and a session id exists; timers start whenever tracking is available,
     * whether or not a new session began.
     */
    override fun startActivity() {
        services.startSessionService()

        if (activityService.isActive) return

        if (projectService.trackingAvailable) {
            Logger.debug("Start activity")

            if (activityService.startActivity()) {
                // The same session id fills both of the first two event arguments.
                activityService.sessionId?.let { sessionId ->
                    val sessionStartEvent = SessionStartEvent(
                        sessionId,
                        sessionId,
                        userService.userLevel,
                        getLocationList()
                    )
                    eventsService.addEvent(sessionStartEvent)
                    reportService.sendBufferedEvents()
                }
            }
            timerService.startTimers()
        } else {
            Logger.info("SDK not active!\n\t Tracking status is Disable!")
        }
    }

    /**
     * Closes the active session in a fixed order: pending accruals and people changes are queued
     * while the session id still exists, then the session is stopped, the end event queued,
     * buffered events sent, and timers and the session service stopped. Nothing happens when no
     * activity is active.
     */
    override fun stopActivity() {
        if (activityService.isActive) {
            Logger.debug("Stop activity")
            sendPendingCurrencyAccrual()
            sendPeopleEvent(false)

            // Read before stopActivity so the end event carries the id of the session being
            // closed.
            val sessionId = activityService.sessionId
            activityService.stopActivity()?.let { sessionLength ->
                sessionId ?: return@let

                // A zero or negative length means no end event; a null length or missing session
                // id skips this block as well.
                if (sessionLength > 0) {
                    val userLevel = userService.userLevel
                    val location = getLocationList()
                    val sessionEndEvent =
                        SessionEndEvent(sessionId, userLevel, sessionLength, location)
                    eventsService.addEvent(sessionEndEvent)
                } else {
                    Logger.debug("The user engagement event was not generated, session length is zero")
                }
            }

            reportService.sendBufferedEvents()
            timerService.stopTimers()
            services.stopSessionService()
        }
    }

    /**
     * send = true forces an event even without pending changes, but tracking must be available and
     * a session must exist either way. When the people service asks for a clear, the event carries
     * null parameters. Otherwise the changed parameters are taken and the changed-key set is
     * cleared before the empty check, so an empty result resets the keys but queues nothing and
     * leaves the null, updated and cleared marks in place.
     */
    fun sendPeopleEvent(send: Boolean) {
        if (!projectService.trackingAvailable) return

        if (
            !peopleService.isNeedToSend() && !send
        ) return

        val sessionId = activityService.sessionId ?: return

        val userLevel = userService.userLevel

        val params =
            if (peopleService.isNeedToClear()) null
            else {
                peopleService.getParameters(send).also {
                    peopleService.clearChangedKeys()
                    if (it.isEmpty()) return
                }
            }

        val location = getLocationList()

        PeopleEvent(
            userLevel,
            sessionId,
            params,
            location
        ).let {
            eventsService.addEvent(it)
        }

        // Reached only after an event was queued; these calls reset the people service so the same
        // changes are not sent again.
        peopleService.removeNulls()
        peopleService.unmarkUpdated()
        peopleService.unmarkCleared()
    }

    override fun getObfuscatedAccountId(completionHandler: (String) -> Unit) =
        completionHandler(projectService.obfuscatedAccountId)

    /**
     * Renames a stored user, warning and stopping when fromUserId is unknown, when toUserId equals
     * the device identifier, or when both ids match. If a user with toUserId already exists, its
     * data is removed first; when that user was active, fromUserId is activated before removal so
     * the active user is not the one being deleted. Example: active "b", replacing "a" with "b"
     * activates "a", removes "b" from every service, then renames "a" to "b".
     */
    override fun replaceUserId(fromUserId: String, toUserId: String) {
        val usersList = userService.getAllUsers()

        val fromUser =
            usersList.find { it.userId == fromUserId }
        if (fromUser == null) {
            Logger.warning("The userId: [$fromUserId] not found!\n\tReplace not possible!")
            return
        }

        val deviceId = projectService.deviceIdentifiers.deviceIdentifier
        if (toUserId == deviceId) {
            Logger.warning("The toUserId matches the device ID [$deviceId]!\n\tReplace not possible!")
            return
        }

        if (fromUserId == toUserId) {
            Logger.warning("The fromUserId is equal to the toUserId [$toUserId]!\n\tReplace not possible!")
            return
        }

        // Captured before any activation or rename so the later location check can tell whether
        // the active user changed.
        val beforeRenameUserId = userService.activeUserId

        usersList
            .find { it.userId == toUserId }
            ?.let {
                if (beforeRenameUserId == toUserId) userService.activateUser(fromUserId)
                removeInactiveUsers(listOf(it))
            }

        userService.replaceUserId(fromUser, toUserId)

        // Kotlin's && binds tighter than ||, so ids are requested when tracking is on and the user
        // has none, or whenever alwaysNeedRequest is true regardless of tracking.
        if (!userService.hasElteNixIds() && projectService.trackingAvailable ||
            userService.alwaysNeedRequest()
        ) {
            analyticsConfigService.receiveUserBackendIds()
        }

        // Location is cleared only for a non-default user in user-counting mode, and only if the
        // active user id differs from the one before the rename.
        if (!userService.isDefaultUser &&
            projectService.isUserCounting &&
            beforeRenameUserId != userService.activeUserId
        ) {
            userService.clearLocation(true)
        }

        // Device info and buffered events, including any pending people event, are then sent for
        // the renamed user.
        sendDeviceInfoEvent()

        sendBufferedEvents()

        Logger.info("User: [$fromUserId] renamed to [$toUserId]")
    }

    /**
     * Deletes the given users' stored data from each service holding per-user data; an empty list
     * is a no-op. replaceUserId uses it to drop the user whose id is being taken over.
     */
    fun removeInactiveUsers(
        inactiveUserList: List<User>
    ) {
        if (inactiveUserList.isEmpty()) return

        // Users without an id are logged as empty strings.
        Logger.debug(
            "Remove inactive users ${
                inactiveUserList.map { it.userId ?: "" }
            }"
        )

        userService.removeInactiveUsersData(inactiveUserList)
        eventsService.removeInactiveUsers(inactiveUserList)
        currencyAccrualService.removeInactiveUsers(inactiveUserList)
        levelResourceService.removeInactiveUsers(inactiveUserList)
        reportService.removeInactiveUsers(inactiveUserList)
        peopleService.removeInactiveUsers(inactiveUserList)
    }

    override fun getUserId(completionHandler: (String) -> Unit) =
        completionHandler(userService.activeUserId ?: "")

    /**
     * Reports whether subscription history still needs restoring; sendSubscriptionHistory reads
     * the same flag before doing any work.
     */
    override fun isRestoreTransactionHistoryRequired(block: (Boolean) -> Unit) =
        block(subscriptionService.isNeedRestoreHistory)

    override fun getCurrentLevel(completionHandler: (Int) -> Unit) =
        completionHandler(userService.userLevel)

    /**
     * Read from the project service on each access; nothing is cached here.
     */
    override val storedCount: Int get() = projectService.storedEventsCount()

    /**
     * Switches the active user. Returns silently without an active user and warns when the id is
     * unchanged, equals the device identifier, or is empty while the default user is already
     * active. For a non-default user in user-counting mode the switch is a full session cycle;
     * otherwise only the active user changes and the session goes on.
     */
    override fun setUserId(newUserId: String) {
        val userId = userService.activeUserId ?: return

        if (userId == newUserId) {
            Logger.warning("The current userId is equal to the new userId [$newUserId]!")
            return
        }

        if (newUserId == projectService.deviceIdentifiers.deviceIdentifier) {
            Logger.warning(
                "The userId matches the deviceId [$newUserId]!\n\t" +
                        "Setting up a userId is not possible"
            )
            return
        }

        if (userService.isDefaultUser && newUserId == "") {
            Logger.warning("The current user is already a default user")
            return
        }

        // Resets the current-balance mark so sendCurrentBalance can send again after the switch.
        if (!userService.isDefaultUser && projectService.isUserCounting)
            userService.changeCurBalanceSentMark(false)

        // Ends the old user's session with its pending accruals and end event, then activates the
        // new user, clears its location and opens a fresh session with new device info, so events
        // before and after the switch stay apart.
        if (!userService.isDefaultUser && projectService.isUserCounting) {
            sendPendingCurrencyAccrual()
            stopActivity()
            userService.activateUser(newUserId)
            userService.clearLocation(true)
            sendDeviceInfoEvent()
            startActivity()
            reportService.sendBufferedEvents()
        } else {
            userService.activateUser(newUserId)
        }

        Logger.info("The userId [$userId] changed to [${userService.activeUserId ?: ""}]!")

        if (userService.isDefaultUser) {
            Logger.debug("Default user activated!")
        }

        // Same request rule as in replaceUserId, checked for the newly active user.
        if (!userService.hasElteNixIds() && projectService.trackingAvailable ||
            userService.alwaysNeedRequest()
        ) {
            analyticsConfigService.receiveUserBackendIds()
        }
    }

    /**
     * Calling with the current value only logs, and queues another allowed event when tracking is
     * on. Enabling stores the flag and queues the allowed event first; a started SDK then flushes,
     * opens a session and requests config and ids, while an unstarted one runs startSdk. Disabling
     * drops all queued events, reports and stored resources, closes the session, then queues and
     * flushes the disallowed event.
     */
    override fun setTrackingAvailability(value: Boolean) {
        if (projectService.trackingAvailable == value) {
            Logger.info("Tracking status is already ${if (value) "Enable" else "Disable"}")

            if (value) eventsService.addEvent(TrackingAllowedEvent(true))
            return
        }

        if (value) {
            projectService.trackingAvailable = value
            eventsService.addEvent(TrackingAllowedEvent(true))

            if (sdkStarted) {
                reportService.sendBufferedEvents()
                startActivity()
                analyticsConfigService.receiveAnalyticsConfig()
                analyticsConfigService.receiveUserBackendIds()
            } else {
                startSdk()
            }
        } else {
            eventsService.removeAllEvents()
            reportService.removeAllReports()
            levelResourceService.removeAllResources()
            currencyAccrualService.removeAllResources()
            stopActivity()
            eventsService.addEvent(TrackingAllowedEvent(false))
            sendBufferedEvents()
            // The flag is switched off only after stopActivity and sendBufferedEvents, since
            // sendPeopleEvent returns early once tracking is unavailable and would skip the final
            // people event.
            projectService.trackingAvailable = value
            analyticsConfigService.resetUserBackendIds()
        }
    }

    /**
     * Custom events are dropped without a session; the parameters are passed on unchanged.
     */
    override fun sendCustomEvent(eventName: String, parameters: Map<String, Any?>) {
        val sessionId = activityService.sessionId ?: return
        val userLevel = userService.userLevel
        val location = getLocationList()

        val customEvent =
            CustomEvent(userLevel, sessionId, eventName, parameters, location)
        eventsService.addEvent(customEvent)
    }

    /**
     * When the level actually changes, pending accruals are flushed under the old level, buffered
     * events sent and per-level resources dropped, so the new level starts with empty totals;
     * setting the same level only stores it again. Unlike sendLevelEvent, no level-up event is
     * queued and aggregation is turned off.
     */
    override fun setCurrentLevel(level: Int) {
        val userId = userService.activeUserId

        if (level != userService.userLevel) {
            sendPendingCurrencyAccrual()
            reportService.sendBufferedEvents()
            levelResourceService.removeResourcesForActiveUser()
            userService.resourceAggregation(false)
        }

        userService.userLevel = level

        Logger.info("Set level [$level] for user [${userId ?: ""}]")
    }

    override fun sendCurrencyAccrual(
        currencyName: String,
        amount: Long,
        source: String,
        accrualType: DTDAccrualType
    ) {
        // Maps the public accrual type to the internal one by value; first throws
        // NoSuchElementException if no internal type shares that value.
        val resourceAccrualType =
            ResourceAccrualType.values().first { it.value == accrualType.value }

        // Recorded without any session check, and later read as spent, earned and bought totals by
        // sendLevelEvent.
        levelResourceService.addLevelResource(
            LevelResource(
                -1L,
                -1L,
                resourceAccrualType,
                currencyName,
                amount
            )
        )

        val currencyAccrualType = getAccrualType(accrualType.value)
        val currentTimeMillis = System.currentTimeMillis()

        // Stamped with the current time; these accruals are summed and sent by
        // sendCurrencyAccrualEvent.
        currencyAccrualService.addCurrencyAccrual(
            CurrencyAccrual(
                -1L,
                -1L,
                currencyAccrualType,
                currencyName,
                amount,
                source,
                currentTimeMillis
            )
        )
    }

    /**
     * Each spent resource is recorded as Spent for the level totals before the purchase event is
     * queued; without a session neither happens.
     */
    override fun sendVirtualCurrencyPayment(
        purchaseId: String,
        purchaseType: String,
        amount: Long,
        resources: Resources
    ) {
        val sessionId = activityService.sessionId ?: return
        val userLevel = userService.userLevel

        resources.resources.entries.forEach { resource ->
            levelResourceService.addLevelResource(
                LevelResource(
                    -1L,
                    -1L,
                    ResourceAccrualType.Spent,
                    resource.key,
                    resource.value
                )
            )
        }

        val location = getLocationList()

        val purchaseEvent = PurchaseEvent(
            userLevel,
            sessionId,
            amount,
            resources,
            purchaseType,
            purchaseId,
            location
        )
        eventsService.addEvent(purchaseEvent)
    }

    /**
     * Pending accruals are flushed under the old level first. Resource totals are attached only
     * when the new level is exactly one above the stored one: stored level 4 and level 5 gives
     * totals, while 4 to 7 or a repeat of 4 leaves spent, earned and bought null. Afterwards both
     * resource stores are cleared for the active user, so totals count from this level on.
     */
    override fun sendLevelEvent(level: Int, balance: Resources) {
        val sessionId = activityService.sessionId ?: return
        sendPendingCurrencyAccrual()
        val userLevel = userService.userLevel
        val location = getLocationList()

        val levelUpEvent = LevelUpEvent(level, sessionId, balance, null, null, null, location)

        if (level == userLevel + 1) {
            projectService.apply {
                val currencies = numberOfCurrencies
                levelUpEvent.apply {
                    spent = levelResourceService.getSpendResources(currencies)
                    earned = levelResourceService.getEarnedResources(currencies)
                    bought = levelResourceService.getBoughtResources(currencies)
                }
            }
        }

        // Aggregation is switched on and the level stored before the event is queued, so the
        // following people event reads the new level.
        userService.resourceAggregation(true)
        userService.userLevel = level
        eventsService.addEvent(levelUpEvent)

        sendPeopleEvent(false)

        reportService.sendBufferedEvents()
        levelResourceService.removeResourcesForActiveUser()
        currencyAccrualService.removeResourcesForActiveUser()
    }

    /**
     * At most one balance event per user until the sent mark is reset; setUserId resets it when
     * switching away from a counted non-default user.
     */
    override fun sendCurrentBalance(balances: Resources) {
        val sessionId = activityService.sessionId ?: return

        if (userService.isBalanceSentForActiveUser) {
            Logger.warning("The CurrentBalance event is already sent, in this game session")
            return
        }

        val userLevel = userService.userLevel
        val balanceEvent = BalanceEvent(sessionId, balances, userLevel)
        eventsService.addEvent(balanceEvent)
        userService.changeCurBalanceSentMark(true)
    }

    /**
     * Only records the started progression with its source and difficulty; nothing is queued until
     * the matching finish, and meanwhile its name is the location on other events.
     */
    override fun sendStartProgressionEvent(eventName: String, parameters: DTDStartProgressionEventParameters) {
        val progressionLocation =
            ProgressionLocation(eventName, parameters.source, parameters.difficulty)
        userService.activateLocation(progressionLocation)
    }

    /**
     * Finishes only the progression whose name matches the one started; a missing or different
     * start is logged and ignored, leaving the started one in place.
     */
    override fun sendFinishProgressionEvent(eventName: String, parameters: DTDFinishProgressionEventParameters) {
        val location = userService.location

        if (location == null) {
            Logger.warning("Progression event can't be finished!\n\tDoesn't have any started progression events")
            return
        }

        if (location.eventName != eventName) {
            val warning = "Progression event can't be finished!\n\t" +
                    "Started progression event name is [${location.eventName}]\n\t" +
                    "Current event name is [$eventName]"
            Logger.warning(warning)
            return
        }

        val sessionId = activityService.sessionId ?: return

        val now = System.currentTimeMillis()
        // A positive caller duration is used as is; otherwise the elapsed time since the start is
        // rounded up to whole seconds. Example: start at 10,000 ms and now 12,300 ms gives 2.3 s,
        // sent as 3; zero elapsed time gives 0, which becomes null in the result.
        var duration = parameters.duration
        if (duration <= 0) {
            duration = ceil((now - location.startTime).toDouble() / 1000).toInt()
        }

        val progressionResult = ProgressionResult(
            parameters.successfulCompletion,
            duration.takeIf { it != 0 },
            location.difficulty,
            location.source
        )

        val userLevel = userService.userLevel
        val spent = Resources(parameters.spent)
        val earned = Resources(parameters.earned)

        val finishEvent = ProgressionFinishEvent(
            sessionId,
            userLevel,
            eventName,
            progressionResult,
            spent,
            earned
        )

        eventsService.addEvent(finishEvent)

        sendPeopleEvent(false)

        reportService.sendBufferedEvents()
        // Cleared only after the event is queued and flushed, so the people event sent here still
        // carries the progression as location.
        userService.clearLocation(false)
        Logger.info("The ProgressionEvent: [$eventName] is finished")
    }

    /**
     * Each orderId is sent once: it is marked after the event is queued and checked on later
     * calls. A missing session also ends the call at that check, with the same log text as a
     * reused orderId, and leaves the order unmarked so a later call with a session can still send
     * it.
     */
    override fun sendCurrencyPayment(paymentData: PaymentData, paymentType: PaymentType) {
        val sessionId = activityService.sessionId

        if (sessionId == null || projectService.isCurrencyPaymentMarked(paymentData.orderId)) {
            val message = when (paymentType) {
                PaymentType.Real -> "Real payment with orderId [${paymentData.orderId}] is already used"
                PaymentType.Subscription -> "Subscription payment with orderId [${paymentData.orderId}] is renewal"
            }
            Logger.debug(message)
            return
        }

        val userLevel = userService.userLevel

        // Real and subscription payments take the same fields and differ only in event type.
        val event: AnalyticsEvent = when (paymentType) {
            PaymentType.Real -> RealPaymentEvent(
                sessionId = sessionId,
                level = userLevel,
                price = paymentData.price,
                orderId = paymentData.orderId,
                productId = paymentData.productId,
                currencyCode = paymentData.currencyCode,
                inProgress = getLocationList()
            )
            PaymentType.Subscription -> SubscriptionPaymentEvent(
                sessionId = sessionId,
                level = userLevel,
                price = paymentData.price,
                orderId = paymentData.orderId,
                productId = paymentData.productId,
                currencyCode = paymentData.currencyCode,
                inProgress = getLocationList()
            )
        }

        eventsService.addEvent(event)
        projectService.markCurrencyPayment(paymentData.orderId)

        sendPeopleEvent(false)

        reportService.sendBufferedEvents()
    }

    /**
     * The history is marked as sent before it is filtered, so an empty filtered list queues
     * nothing yet still leaves it marked. Without a session nothing is marked.
     */
    override fun sendSubscriptionHistory(purchaseHistory: List<JSONObject>) {
        if (!subscriptionService.isNeedRestoreHistory) return

        val sessionId = activityService.sessionId

        if (sessionId == null) {
            Logger.error("Start subscription service is failed, sessionId is lost")
            return
        }

        subscriptionService.markAsSendRestoredHistory()

        val actualPurchases = projectService.getActualPurchaseList(purchaseHistory)

        if (actualPurchases.isNotEmpty()) {
            eventsService.addEvent(
                RestoredPurchasesEvent(
                    purchaseList = actualPurchases,
                    sessionId = sessionId
                )
            )
            sendBufferedEvents()
        }
    }

    /**
     * Each tutorial step is sent once, marked after its event is queued; a repeated step and a
     * missing session log the same warning.
     */
    override fun sendTutorial(step: Int) {
        val sessionId = activityService.sessionId

        if (sessionId == null || userService.isTutorialStepMarked(step)) {
            Logger.warning("Tutorial step [$step] is already used")
            return
        }

        val userLevel = userService.userLevel

        val tutorialEvent =
            TutorialStepEvent(userLevel, sessionId, step, getLocationList())
        eventsService.addEvent(tutorialEvent)
        userService.markTutorialStep(step)
    }

    /**
     * After a successful send the project flag blocks later calls and stops startSdk from
     * requesting referrer data again. Without a session nothing is queued and the flag stays
     * unset. Source is the only positional argument; any missing property becomes null.
     */
    override fun sendReferralProperties(utmData: Map<DTDReferralProperty, String>) {
        if (projectService.isRefererSent) {
            Logger.info("The referrer has been sent")
            return
        }

        val sessionId = activityService.sessionId

        if (sessionId != null) {
            val referrerEvent = ReferrerEvent(
                sessionId,
                utmData[DTDReferralProperty.Source],
                campaign = utmData[DTDReferralProperty.Campaign],
                content = utmData[DTDReferralProperty.Content],
                medium = utmData[DTDReferralProperty.Medium],
                term = utmData[DTDReferralProperty.Term]
            )

            eventsService.addEvent(referrerEvent)

            sendPeopleEvent(false)

            reportService.sendBufferedEvents()
            projectService.isRefererSent = true
        }
    }

    /**
     * Queued only with a session; the network name is passed as given.
     */
    override fun socialNetworkConnect(socialNetwork: String) {
        val sessionId = activityService.sessionId

        if (sessionId != null) {
            val userLevel = userService.userLevel
            val location = getLocationList()

            val socialEvent =
                SocialNetworkEvent(userLevel, sessionId, socialNetwork, location)
            eventsService.addEvent(socialEvent)
        }
    }

    /**
     * Queued only with a session, carrying the post's name and reason along with level and
     * location.
     */
    override fun sendSocialNetworkPost(socialNetworkPostData: SocialNetworkPostData) {
        val sessionId = activityService.sessionId

        if (sessionId != null) {
            val userLevel = userService.userLevel

            val name = socialNetworkPostData.name
            val reason = socialNetworkPostData.reason

            val location = getLocationList()

            val socialNetworkPostEvent =
                SocialNetworkPostEvent(userLevel, sessionId, name, reason, location)

            eventsService.addEvent(socialNetworkPostEvent)
        }
    }

    /**
     * Needs a session but, unlike most events here, carries no user level.
     */
    override fun sendAdImpression(adImpression: ValidateAdImpressionData) {
        val sessionId = activityService.sessionId

        if (sessionId != null) {
            val location = getLocationList()

            val adRevenue = AdRevenueEvent(
                sessionId,
                adImpression.network,
                adImpression.revenue,
                adImpression.placement,
                adImpression.unit,
                location
            )
            eventsService.addEvent(adRevenue)
        }
    }
}
