/*
 * Builds the SDK's object graph once and wires its callbacks. initialize creates the backend
 * client, a ServicesFactory over it, the events tracker and the A/B logic. It then hangs handlers
 * for configs, users, offers and timers on the factory's services and registers lifecycle
 * listeners. Next it publishes the tracker and the factory, and last it hands the start work to
 * QueueManager. Other code reaches the graph through this object's fields, and AnalyticsProxy does
 * nothing until the tracker has been published.
 */
package com.eltenix.analytics.internal.core

import android.app.Application
import android.content.Context
import com.eltenix.analytics.external.abtest.DTDRemoteConfig
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.external.anticheat.DTDAntiCheat
import com.eltenix.analytics.internal.backend.repository.BackendApiClient
import com.eltenix.analytics.internal.backend.repository.JsonBackendParser
import com.eltenix.analytics.internal.backend.repository.contentbuilder.DefaultContentBuilder
import com.eltenix.analytics.internal.dataCompression.ZstdCompressor
import com.eltenix.analytics.internal.lifecycle.ILifecycle
import com.eltenix.analytics.internal.lifecycle.LifecycleRepository
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.modues.abtest.AbTestLogic
import com.eltenix.analytics.internal.modues.abtest.ExperimentMarkerErrorHandler
import com.eltenix.analytics.internal.modues.abtest.OffersCallback
import com.eltenix.analytics.internal.modues.abtest.RemoteConfigReceivedHandler
import com.eltenix.analytics.internal.modues.abtest.RunOfferTimeoutCheck
import com.eltenix.analytics.internal.modues.abtest.UserChangeHandler
import com.eltenix.analytics.internal.modues.abtest.UserDataHandler
import com.eltenix.analytics.internal.modues.analytics.AnalyticsFacade
import com.eltenix.analytics.internal.modues.analytics.ConfigReceivedHandler
import com.eltenix.analytics.internal.modues.analytics.CurrencyAccrualScheduleAction
import com.eltenix.analytics.internal.modues.analytics.DispatchEventsTask
import com.eltenix.analytics.internal.modues.analytics.EventsTracker
import com.eltenix.analytics.internal.modues.analytics.IncomingQueueTask
import com.eltenix.analytics.internal.modues.analytics.ProcessPendingAction
import com.eltenix.analytics.internal.modues.analytics.ScheduleTimersAction
import com.eltenix.analytics.internal.modues.analytics.SendBufferedEventsAction
import com.eltenix.analytics.internal.modues.messaging.PushDispatcher
import com.eltenix.analytics.internal.modues.messaging.PushEventRecorder
import com.eltenix.analytics.internal.network.HttpNetwork
import com.eltenix.analytics.internal.platform.gateway.PlatformDataGateway
import com.eltenix.analytics.internal.platform.repository.RepositoryContainer
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.services.AntiCheatService
import com.eltenix.analytics.internal.storage.DatabaseDao

/**
 * The SDK's start: creates the parts once and joins them.
 */
internal object Core {
    /**
     * The setting that points BackendApiClient at another backend; unset keeps the code's own.
     */
    const val BACKEND_URL_SETTING = "eltenix.backend.url"

    /**
     * Stored events that make a dispatch worth it.
     */
    private const val EVENTS_FOR_DISPATCH = 10

    /**
     * Set only by initialize, as its last wiring step, so a non-null value also serves as the
     * guard against a second initialize. Volatile, so other threads see the write.
     */
    @Volatile
    var servicesFactory: ServicesFactory? = null
        private set
    /**
     * Written only by initialize, after all handlers are wired. It is read by AnalyticsProxy,
     * which does nothing while it is null.
     */
    private var tracker: EventsTracker? = null

    /**
     * Created with the object, before initialize. Its service is set to the tracker only when
     * initialize runs.
     */
    val analyticsFacade = AnalyticsFacade()
    /**
     * initialize sets its delegate to a PushEventRecorder.
     */
    val pushDispatcher = PushDispatcher()

    val analyticsProxy = AnalyticsProxy()

    /**
     * Told of each event stored outside the analytics calls; dispatches once enough are stored.
     */
    class AnalyticsProxy {
        fun onEventAdded() {
            // Example: with 9 stored events nothing happens. At 10 or more, a DispatchEventsTask
            // over the tracker is built and invoked on the calling thread, not through
            // QueueManager. Before initialize the tracker is null and the call does nothing.
            tracker?.let { if (it.storedCount >= EVENTS_FOR_DISPATCH) DispatchEventsTask(it)() }
        }
    }

    /**
     * Ends the active session, as when the app goes to the background.
     */
    fun stopSession() = analyticsFacade.lifecycleListener.onEnterBackground()

    /**
     * Synchronized on Core, so two concurrent calls cannot both pass the guard and build two
     * graphs.
     */
    @Synchronized
    fun initialize(appKey: String, context: Context, listener: DTDRemoteConfigListener?) {
        // A repeated call only logs. Its appKey, context and listener are ignored, so the first
        // call's listener stays.
        if (servicesFactory != null) {
            Logger.warning("The SDK is already initialized")
            return
        }
        // The as cast throws ClassCastException if the application context is not an Application.
        val application = context.applicationContext as Application
        val container = RepositoryContainer(application)
        // When the system property is set, its value replaces the backend address.
        val backend = BackendApiClient(
            HttpNetwork(),
            DefaultContentBuilder(ZstdCompressor()),
            JsonBackendParser(),
            System.getProperty(BACKEND_URL_SETTING) ?: ""
        )
        val factory = ServicesFactory(application, DatabaseDao(application), PlatformDataGateway(container), container, backend, appKey)
        // This local shadows the field. The handlers and lambdas below capture the local, so they
        // keep this tracker whatever the field holds.
        val tracker = EventsTracker(factory, application)
        // The logic and the factory share the same EventController instance.
        val logic = AbTestLogic(factory, factory.eventController)
        logic.listener = listener

        factory.analyticsConfigService.onConfigReceived = ConfigReceivedHandler(tracker)
        factory.analyticsConfigService.onUserData = UserDataHandler(logic)
        tracker.setOnIdentifiersUpdate { Logger.info("Eltenix id: $it") }
        factory.userService.onUserChanged = UserChangeHandler(logic)
        // All four offer and remote-config callbacks of the A/B config service go to the same
        // logic.
        factory.abTestConfigService.apply {
            onRemoteConfigReceived = RemoteConfigReceivedHandler(logic)
            onOffers = OffersCallback(logic)
            onOfferNoConnection = RunOfferTimeoutCheck(logic)
            onOfferError = ExperimentMarkerErrorHandler(logic)
        }
        factory.timerService.apply {
            onCurrencyAccrualTick = CurrencyAccrualScheduleAction(tracker)
            onAliveTick = ProcessPendingAction(tracker)
            // Each request tick first hands the sending of buffered events to the incoming queue,
            // then invokes ScheduleTimersAction directly within the tick.
            onRequestTick = {
                QueueManager.runIncoming(SendBufferedEventsAction(tracker))
                ScheduleTimersAction(tracker)()
            }
        }
        pushDispatcher.delegate = PushEventRecorder(factory, application)
        DTDAntiCheat.holder.service = AntiCheatService(factory)

        val lifecycle = LifecycleRepository(application)
        DTDRemoteConfig.facade.initialize(logic, lifecycle)
        // LifecycleRepository notifies listeners in the order they were added, so the facade's
        // background handling runs before the IncomingQueueTask below.
        lifecycle.addLifeCycleListener(analyticsFacade.lifecycleListener)
        lifecycle.addLifeCycleListener(object : ILifecycle {
            override fun onEnterForeground() {}

            // Runs an IncomingQueueTask over the tracker each time the last started activity
            // stops.
            override fun onEnterBackground() = IncomingQueueTask(tracker)()
        })

        this.tracker = tracker
        // Set after all the wiring, so if anything above throws, servicesFactory stays null and a
        // later initialize can try again.
        servicesFactory = factory
        analyticsFacade.service = tracker
        // The start work goes to QueueManager in this order: SDK start, messaging categories, then
        // experiment setup.
        QueueManager.runIncoming { tracker.startSdk() }
        // The push categories are fetched once per start.
        QueueManager.runIncoming { factory.projectService.receiveMessagingCategories() }
        QueueManager.runIncoming {
            factory.abTestRemoteConfigService.createExperimentState()
            logic.startConfigTimer()
            val marker = factory.involvedExperimentsService.tryLoadExperimentMarker()
            // A stored experiment marker is applied again. Without one, the logic installs its
            // event provider instead.
            if (marker != null) logic.applyExperiment(marker) else logic.installEventProvider()
        }
    }
}
