/*
 * Holds the SDK's shared context, DAO, gateway, repository container, backend and app id, and
 * builds each service on first access. Every service gets the factory itself, so services reach
 * one another and the shared parts through it rather than through constructor arguments. Default
 * lazy is synchronized, so concurrent first reads build a service only once.
 */
package com.eltenix.analytics.internal.core

import android.content.Context
import com.eltenix.analytics.internal.backend.repository.BackendRepository
import com.eltenix.analytics.internal.managers.EventController
import com.eltenix.analytics.internal.managers.IEventController
import com.eltenix.analytics.internal.platform.gateway.PlatformDataGateway
import com.eltenix.analytics.internal.platform.repository.RepositoryContainer
import com.eltenix.analytics.internal.services.AbTestConfigService
import com.eltenix.analytics.internal.services.AbTestRemoteConfigService
import com.eltenix.analytics.internal.services.ActivityService
import com.eltenix.analytics.internal.services.AnalyticsConfigService
import com.eltenix.analytics.internal.services.CurrencyAccrualService
import com.eltenix.analytics.internal.services.EventsService
import com.eltenix.analytics.internal.services.IActivityService
import com.eltenix.analytics.internal.services.IEventsService
import com.eltenix.analytics.internal.services.InvolvedExperimentsService
import com.eltenix.analytics.internal.services.LevelResourceService
import com.eltenix.analytics.internal.services.PeopleService
import com.eltenix.analytics.internal.services.ProjectService
import com.eltenix.analytics.internal.services.ReportService
import com.eltenix.analytics.internal.services.SubscriptionService
import com.eltenix.analytics.internal.services.SuitableExperimentsService
import com.eltenix.analytics.internal.services.TaskService
import com.eltenix.analytics.internal.services.TimerService
import com.eltenix.analytics.internal.services.UserConfigService
import com.eltenix.analytics.internal.services.UserService
import com.eltenix.analytics.internal.storage.DatabaseDao

/**
 * Builds each service on first use over the one DAO, platform gateway and backend of the SDK.
 */
internal class ServicesFactory(
    val context: Context,
    val dao: DatabaseDao,
    val gateway: PlatformDataGateway,
    val container: RepositoryContainer,
    val backend: BackendRepository,
    val appId: String
) {
    /**
     * Created eagerly with the factory, unlike the services. Core passes this same instance to
     * AbTestLogic, so the logic and the services see one freeze and sending state.
     */
    val eventController: IEventController = EventController()

    /**
     * A service whose constructor reads its own property, directly or through another service's
     * constructor, re-enters its initializer and recurses without end.
     */
    val projectService by lazy { ProjectService(this) }
    val userService by lazy { UserService(this) }
    /**
     * Typed as the interface, so callers see only IActivityService and the implementation can
     * change here alone.
     */
    val activityService: IActivityService by lazy { ActivityService(this) }
    val eventsService: IEventsService by lazy { EventsService(this) }
    val analyticsConfigService by lazy { AnalyticsConfigService(this) }
    val currencyAccrualService by lazy { CurrencyAccrualService(this) }
    val reportService by lazy { ReportService(this) }
    val levelResourceService by lazy { LevelResourceService(this) }
    val timerService by lazy { TimerService(this) }
    val peopleService by lazy { PeopleService(this) }
    val subscriptionService by lazy { SubscriptionService(this) }
    val abTestConfigService by lazy { AbTestConfigService(this) }
    val abTestRemoteConfigService by lazy { AbTestRemoteConfigService(this) }
    val involvedExperimentsService by lazy { InvolvedExperimentsService(this) }
    val suitableExperimentsService by lazy { SuitableExperimentsService(this) }
    val userConfigService by lazy { UserConfigService(this) }
    val taskService by lazy { TaskService(this) }
}
