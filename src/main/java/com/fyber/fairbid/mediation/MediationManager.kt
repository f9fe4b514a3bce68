/*
 * Coordinates ad mediation for the app: attachActivity builds the per-app stores and the
 * placements handler, loads network adapters into the adapter pool on a background task, then
 * requests the mediation config from the network and falls back to a copy cached in shared
 * preferences. Once a config is applied, requests go through startFetch. It merges concurrent
 * non-banner fetches for the same (ad type, placement) through ongoingFetches, waits for the
 * config if needed and sets up auto-request retry managers. Availability, show, impression data
 * and loss reporting all read the audit result held by placementsHandler. attachActivity must run
 * before any method that touches the lateinit fields.
 */
package com.fyber.fairbid.mediation

import android.app.Activity
import android.app.Application
import android.os.Build
import android.util.Pair

import com.fyber.FairBid
import com.fyber.fairbid.ActivityTracker
import com.fyber.fairbid.AdLifecycleEventStream
import com.fyber.fairbid.AdaptersStartedListener
import com.fyber.fairbid.AnalyticsEventType
import com.fyber.fairbid.AnalyticsEventsConfiguration
import com.fyber.fairbid.AnalyticsLifecycleEventConsumer
import com.fyber.fairbid.AnalyticsReporter
import com.fyber.fairbid.AuditResultHandler
import com.fyber.fairbid.AutoRequestController
import com.fyber.fairbid.AutoRequestRestarter
import com.fyber.fairbid.AutoRequestRunnable
import com.fyber.fairbid.BannerLifecycleEventConsumer
import com.fyber.fairbid.ConfigLoadedRunnable
import com.fyber.fairbid.ConfigurationDefaultValues
import com.fyber.fairbid.ConfigurationSection
import com.fyber.fairbid.CoreComponents
import com.fyber.fairbid.EventListenerRegistry
import com.fyber.fairbid.FallbackNetworkInfo
import com.fyber.fairbid.FunctionRunnable
import com.fyber.fairbid.ImpressionDataFactory
import com.fyber.fairbid.ImpressionsStore
import com.fyber.fairbid.InterstitialLifecycleEventConsumer
import com.fyber.fairbid.LifecycleSignal
import com.fyber.fairbid.MediateRequestBuilder
import com.fyber.fairbid.MediationCacheStore
import com.fyber.fairbid.MediationConfigParser
import com.fyber.fairbid.MediationPauseCallback
import com.fyber.fairbid.NotifyingFuture
import com.fyber.fairbid.PlacementInfo
import com.fyber.fairbid.RetryManager
import com.fyber.fairbid.RewardedLifecycleEventConsumer
import com.fyber.fairbid.SdkUtils
import com.fyber.fairbid.TestSuiteAdapter
import com.fyber.fairbid.WaterfallAuditCallback
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.LossNotificationReason
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.ShowOptions
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.adapter.AdapterScanner
import com.fyber.fairbid.mediation.config.MediateEndpointRequester
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.PlacementsHandler
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult
import com.fyber.fairbid.sdk.session.UserSessionTracker

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

/**
 * Used as a process-wide single instance through getInstance. Property initializers run top to
 * bottom, so several fields below depend on fields declared above them.
 */
class MediationManager {

    /**
     * Read once at construction; its auto-request flag seeds autoRequestController and decides in
     * attachActivity whether the restarter is registered.
     */
    val adsConfig: FairBid.AdsConfig = FairBid.config

    val mediationConfig = MediationConfig()
    val executorService = CoreComponents.instance.executorService
    val contextRef = CoreComponents.instance.contextReference
    val adLifecycleEventStream = AdLifecycleEventStream()
    /**
     * Maps (ad type, placement id) to the future of an in-flight waterfall audit, so repeated
     * non-banner fetches share one audit. Entries are added in startFetch and removed by its audit
     * listener when the audit completes, whether it succeeds or fails.
     */
    val ongoingFetches =
        ConcurrentHashMap<Pair<Constants.AdType, Int>, SettableFuture<WaterfallAuditResult>>()

    /**
     * Not set in this class; getImpressionCount checks isInitialized before reading it, while
     * getImpressionData uses it directly.
     */
    lateinit var userSessionTracker: UserSessionTracker
    lateinit var mediationCacheStore: MediationCacheStore
    val clockHelper = CoreComponents.instance.clockHelper

    /**
     * Lazy, so the reporter is looked up in CoreComponents on first use rather than at
     * construction.
     */
    val analyticsReporter: AnalyticsReporter by lazy { CoreComponents.instance.analyticsReporter }

    /**
     * All three consumers receive the stream's events on executorService and share
     * autoRequestController. Called from the initializer block of mediateEndpointRequester.
     */
    fun registerLifecycleConsumers() {
        adLifecycleEventStream.eventBus.addListener(rewardedLifecycleEventConsumer, executorService)
        adLifecycleEventStream.eventBus.addListener(interstitialLifecycleEventConsumer, executorService)
        adLifecycleEventStream.eventBus.addListener(bannerLifecycleEventConsumer, executorService)
    }

    /**
     * Starts empty; the background task in attachActivity fills its enabled and disabled adapter
     * maps.
     */
    val adapterPool = AdapterPool(
        contextRef,
        executorService,
        EventListenerRegistry.getInstance(),
        LocationProvider(),
        clockHelper
    )
    lateinit var placementsHandler: PlacementsHandler
    lateinit var impressionsStore: ImpressionsStore

    /**
     * Keeps the per-placement auto-request flags and retry managers. The three lifecycle consumers
     * and startFetch consult it.
     */
    val autoRequestController = AutoRequestController(
        adsConfig.isAutoRequestingEnabled,
        executorService
    )

    val rewardedLifecycleEventConsumer = RewardedLifecycleEventConsumer(
        autoRequestController,
        executorService,
        EventListenerRegistry.getInstance()
    )
    val interstitialLifecycleEventConsumer = InterstitialLifecycleEventConsumer(
        autoRequestController,
        executorService,
        EventListenerRegistry.getInstance()
    )
    val bannerLifecycleEventConsumer = BannerLifecycleEventConsumer(
        autoRequestController,
        EventListenerRegistry.getInstance()
    )

    val mediateEndpointRequester = MediateEndpointRequester(
        contextRef,
        executorService,
        MediateRequestBuilder(EventListenerRegistry.getInstance(), executorService, contextRef)
    ).also {
        contextRef.activityProvider.addListener(autoRequestController)
        registerLifecycleConsumers()
    }

    /**
     * Must run before showAd, fetchAd, startFetch or isAvailable, because those use
     * placementsHandler. The application context and lifecycle callbacks are set up only while
     * appContext is still null. Every call builds fresh stores and a fresh handler and schedules
     * another adapter scan and config request.
     */
    fun attachActivity(activity: Activity) {
        if (contextRef.appContext == null) {
            contextRef.appContext = activity.applicationContext
            Logger.debug("ContextReference - updateContext - applicationContext: " + contextRef.appContext)
            val context = contextRef.appContext
            if (context is Application) {
                Logger.debug("ContextReference - registerApplicationCallbacks - hit")
                // registerActivityLifecycleCallbacks exists from API level 14. On older levels no
                // pause signal or activity tracking is registered.
                if (Build.VERSION.SDK_INT >= 14) {
                    context.registerActivityLifecycleCallbacks(contextRef.pauseSignal)
                    context.registerActivityLifecycleCallbacks(ActivityTracker(contextRef))
                } else {
                    Logger.debug("ContextReference - registerApplicationCallbacks -  SDK < 14, not registering callbacks")
                }
            }
            // Keeps an activity that was already tracked and uses this one only when none is
            // known.
            if (contextRef.currentActivity == null) {
                contextRef.currentActivity = activity
            }
        }
        // These assignments replace any stores and handler from an earlier call, so later methods
        // see the objects built here.
        impressionsStore = ImpressionsStore(activity.applicationContext)

        mediationCacheStore = MediationCacheStore(activity)

        placementsHandler = PlacementsHandler(
            mediationConfig,
            adapterPool,
            impressionsStore,
            executorService,
            contextRef,
            analyticsReporter,
            clockHelper
        )

        // ConfigLoadedRunnable runs on the executor once loadedFuture completes. That happens
        // after applyConfig initializes mediationConfig, whether from the network or from the
        // cache.
        mediationConfig.loadedFuture.addListener(
            ConfigLoadedRunnable(this, activity.applicationContext),
            executorService
        )

        adLifecycleEventStream.eventBus.addListener(
            AnalyticsLifecycleEventConsumer(
                executorService,
                analyticsReporter,
                clockHelper
            ),
            executorService
        )

        // The adapter scan and the config request run one after the other in the same task.
        // Parsing in the callbacks can therefore look up adapters that are already in the pool.
        executorService.execute {
            val classes = AdapterScanner.adapterClasses
            adapterPool.run {
                for (klass in classes) {
                    val adapter = NetworkAdapter.createAdapterFromKlass(klass)
                    if (adapter != null) {
                        // Classifies each scanned class. An onboard adapter whose activities check
                        // passes goes into adapters. An onboard adapter with a null application
                        // context or missing activities goes into disabledAdapters, as does an
                        // adapter that is not onboard. A class that yields no adapter is only
                        // logged. Entries are keyed by canonicalName, so a later adapter with the
                        // same name replaces an earlier one.
                        if (adapter.isOnBoard) {
                            Logger.info("AdapterPool - "+ adapter.marketingName +" SDK is present.")
                            var activitiesAvailable = true
                            if (contextReference.applicationContext == null || !adapter.checkActivities(contextReference.applicationContext)) {
                                Logger.error("AdapterPool - "+ adapter.marketingName +" SDK disabled due to missing activities. Please check your AndroidManifest.xml.")
                                activitiesAvailable = false
                            }
                            if (activitiesAvailable) {
                                adapters[adapter.canonicalName] = adapter
                            } else {
                                disabledAdapters[adapter.canonicalName] = adapter
                            }
                        } else {
                            Logger.info("AdapterPool - "+ adapter.marketingName +" SDK is not present.")
                            disabledAdapters[adapter.canonicalName] = adapter
                        }
                    } else {
                        Logger.debug("AdapterPool - Could not load adapter for $klass")
                    }
                }
                // The test suite adapter is added to the enabled map after every scan, whatever
                // the scan found.
                val testSuiteAdapter = TestSuiteAdapter(contextReference)
                adapters[testSuiteAdapter.canonicalName] = testSuiteAdapter
            }

            mediateEndpointRequester.requestMediateConfig(
                object : MediateEndpointRequester.Callback {

                    // The response is parsed even when it will be discarded. If no config is
                    // loaded yet, the raw JSON is cached, the parsed config applied, the
                    // active-user URL pinged and adapter startup awaited with the cached flag
                    // false. If a config is already loaded, the new one is not applied; only its
                    // active-user URL is pinged, and only when non-empty.
                    override fun onSuccess(response: JSONObject) {
                        val parsedConfig = MediationConfigParser.parse(response, adapterPool)
                        if (!mediationConfig.isLoaded) {
                            mediationCacheStore.sharedPreferences.edit()
                                .putString("config.cache", response.toString())
                                .apply()
                            // The cache is written before applying, so a later run whose network
                            // request fails can still start from this response.
                            applyConfig(this@MediationManager, parsedConfig)

                            Logger.info("MediationManager - Mediation Config has been loaded from network.")
                            // Reads the URL from mediationConfig, which applyConfig has just
                            // initialized, so it reflects the config applied here.
                            SdkUtils.pingUrl(
                                mediationConfig.reportActiveUserUrl,
                                executorService,
                                contextRef.applicationContext
                            )

                            Logger.automation("Mediate configuration has been loaded from network")

                            val adaptersFuture = adapterPool.getStartedAdaptersFuture()
                            adaptersFuture.addListener(
                                SettableFuture.ListenerRunnable(
                                    adaptersFuture,
                                    AdaptersStartedListener(this@MediationManager, false)
                                ),
                                executorService
                            )
                        } else if (!parsedConfig.reportActiveUserUrl.isNullOrEmpty()) {
                            SdkUtils.pingUrl(
                                parsedConfig.reportActiveUserUrl,
                                executorService,
                                contextRef.applicationContext
                            )
                        }
                    }

                    // Does nothing when a config is already loaded. Otherwise it reads the JSON
                    // stored under "config.cache" by onSuccess. Text that cannot be parsed raises
                    // JSONException, which is only traced and leaves cachedJson null. In that case
                    // no config is applied here.
                    override fun onFailure() {
                        if (!mediationConfig.isLoaded) {
                            val cachedConfig = mediationCacheStore.sharedPreferences.getString("config.cache", "")
                            var cachedJson: JSONObject? = null
                            if (cachedConfig != null) {
                                try {
                                    val json = JSONObject(cachedConfig)
                                    Logger.info("MediationCacheStore - Mediation Config has been loaded from cache.")
                                    cachedJson = json
                                } catch (e: JSONException) {
                                    Logger.trace("MediationCacheStore - JSON Error!", e)
                                }
                            }
                            // Same steps as the network path, minus the cache write and the ping.
                            // AdaptersStartedListener receives true here and false on the network
                            // path.
                            cachedJson?.also {
                                applyConfig(
                                    this@MediationManager,
                                    MediationConfigParser.parse(it, adapterPool)
                                )
                                Logger.automation("Mediate configuration has been loaded from cache")

                                val adaptersFuture = adapterPool.getStartedAdaptersFuture()
                                adaptersFuture.addListener(
                                    SettableFuture.ListenerRunnable(
                                        adaptersFuture,
                                        AdaptersStartedListener(this@MediationManager, true)
                                    ),
                                    executorService
                                )
                            }
                        }
                    }
                }
            )
        }

        // Each attachActivity call adds another MediationPauseCallback to the shared pause
        // signal's callback list.
        contextRef.pauseSignal.callbacks.add(
            MediationPauseCallback(this)
        )

        // The restarter listens in two places: to activity lifecycle changes through its own
        // LifecycleSignal, and to ad lifecycle events on its own executor. It is also added to the
        // context constraints.
        if (adsConfig.isAutoRequestingEnabled) {
            Logger.debug("Registering the autorequest restarter for this session")
            val autorequestSignalConstraint = AutoRequestRestarter(executorService)

            val restarterSignal = LifecycleSignal("Autorequest restarter signal", 500)
            activity.application.registerActivityLifecycleCallbacks(restarterSignal)
            restarterSignal.callbacks.add(autorequestSignalConstraint)
            adLifecycleEventStream.eventBus.addListener(
                autorequestSignalConstraint,
                autorequestSignalConstraint.executorService
            )
            contextRef.contextConstraints.add(autorequestSignalConstraint)
        }
    }

    /**
     * Wraps the given request in a new MediationRequest flagged as an auto-request and starts a
     * fetch. The returned future is ignored, so callers learn the result only through lifecycle
     * events.
     */
    fun autoRequest(request: MediationRequest?) {
        startFetch(
            MediationRequest(request).apply { setAutoRequest() }
        )
    }

    /**
     * Clears the flag and stops the placement's retry manager, so scheduled retries for it stop
     * too.
     */
    fun disableAutoRequest(placementId: Int) {
        Logger.debug("AutoRequestController - Disabling auto-request for $placementId...")
        autoRequestController.autoRequestStates.put(placementId, false)
        autoRequestController.stopRetryManager(placementId)
    }

    /**
     * Only sets the flag. The next startFetch for the placement creates or resets its retry
     * manager.
     */
    fun enableAutoRequest(placementId: Int) {
        Logger.debug("AutoRequestController - Enabling auto-request for $placementId...")
        autoRequestController.autoRequestStates.put(placementId, true)
    }

    /**
     * Passes autoRequest as true, so a stale fill found here can trigger a new fetch.
     */
    fun isAvailable(adType: Constants.AdType, placementId: Int): Boolean =
        checkAvailability(adType, placementId, true)

    /**
     * Returns true only when a cached audit result has a fill and the selected network's adapter
     * reports ready for its own placement id. With no result or no fill, it returns false and
     * changes nothing. With a fill whose adapter is not ready, it also evicts the cached
     * placement. When autoRequest is true and auto-request is enabled for the placement, it
     * re-requests using the result's original request. Example: a rewarded fill whose adapter
     * isReady returns false is evicted, re-requested and reported as unavailable.
     */
    fun checkAvailability(adType: Constants.AdType?, placementId: Int, autoRequest: Boolean): Boolean {
        var available = false
        placementsHandler.getAuditResultImmediately(adType, placementId)
            ?.takeIf { it.hasFill() }
            ?.let { result ->
                val network = result.selectedNetwork
                Logger.debug("MediationManager - there is a fill for ($adType, $placementId) from ${network.networkAdapter.marketingName} - checking its current availability")
                available =
                    network.networkAdapter.isReady(adType, network.networkModel.placementId)

                if(!available) {
                    placementsHandler.removeCachedPlacement(placementId, adType)
                    if (autoRequest && autoRequestController.isAutoRequestEnabled(adType, placementId)) {
                        autoRequest(result.request)
                    }
                }
            }

        Logger.debug("MediationManager - isAvailable ($adType, $placementId) - $available")
        return available
    }

    /**
     * Returns 0 unless the config is loaded, the session tracker is initialized and adType is
     * interstitial, rewarded or banner. Any other ad type also yields 0.
     */
    fun getImpressionCount(adType: Constants.AdType?): Int {
        var impressions = 0
        if (mediationConfig.isLoaded && ::userSessionTracker.isInitialized && adType != null) {
            when (adType) {
                Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED, Constants.AdType.BANNER ->
                    impressions = userSessionTracker.currentSession.impressionsFor(adType)
                else -> {}
            }
        }
        return impressions
    }

    /**
     * The start time is taken before the availability check so the handler can measure the whole
     * show. The check passes false, so a failed show does not start a fetch on its own. When
     * nothing is ready, the method sends a NOT_READY display result, reports a show failure and
     * sends a SHOW_FAILURE_NO_FILL event, then returns without touching the audit future.
     */
    fun showAd(adType: Constants.AdType, placementId: Int, showOptions: ShowOptions?) {
        val requestStart = System.currentTimeMillis()

        if (!checkAvailability(adType, placementId, false)) {
            Logger.error("Ad not fetched")

            adLifecycleEventStream.eventBus.sendEvent(
                AdLifecycleEventStream.DisplayResultEvent(
                    adType,
                    placementId,
                    DisplayResult(
                        DisplayResult.Error(
                            DisplayResult.ErrorType.NOT_READY,
                            "Ad not fetched",
                            RequestFailure.UNAVAILABLE
                        )
                    )
                )
            )

            analyticsReporter.reportShowFailure(
                adType,
                placementId,
                null
            )

            val reporter = analyticsReporter
            val event = reporter.eventFactory.createEvent(AnalyticsEventType.SHOW_FAILURE_NO_FILL)
            // No network or auction details exist for an unavailable placement, so the first two
            // fields are null and the placement is marked as not succeeded.
            event.placementInfo = PlacementInfo(
                null,
                null,
                PlacementInfo.AdFormat.fromAdType(adType),
                placementId
            ).apply {
                succeeded = false
            }
            reporter.eventSender.send(event)

            return
        }
        // A null future means no listener is attached and the show is silently dropped.
        val future = placementsHandler.getAuditResultFuture(placementId, adType)

        future?.addListener(
            AuditResultHandler(
                this,
                adType,
                placementId,
                requestStart,
                showOptions,
                future,
                future
            ),
            executorService
        )
    }

    /**
     * Starts or joins a fetch and attaches AuditResultHandler with no show options. The handler
     * fires on the executor once the audit future completes.
     */
    fun fetchAd(mediationRequest: MediationRequest) {
        val requestStart = System.currentTimeMillis()
        val future = startFetch(mediationRequest)
        val placementId = mediationRequest.placementId

        future.addListener(
            AuditResultHandler(
                this,
                Constants.AdType.BANNER,
                placementId,
                requestStart,
                null,
                future,
                future
            ),
            executorService
        )
    }

    /**
     * Returns the shared future for the (ad type, placement) key. A non-banner call that finds a
     * fetch in flight joins it; any other call starts a new audit. One analytics event is sent on
     * every call, including calls that only join an existing fetch.
     */
    fun startFetch(mediationRequest: MediationRequest): NotifyingFuture<WaterfallAuditResult> {
        val adType = mediationRequest.adType
        val placementId = mediationRequest.placementId

        // applyConfigToRequest changes the request in place and returns it, so request and
        // mediationRequest are the same object on both branches.
        val request = if (mediationConfig.isLoaded) {
            applyConfigToRequest(mediationRequest, mediationConfig)
        } else {
            mediationRequest
        }

        // Exactly one event is chosen. Banner refreshes are checked first, so a banner refresh
        // that is also an auto-request is counted only as a refresh, with its refresh interval
        // attached.
        if (mediationRequest.adType == Constants.AdType.BANNER && mediationRequest.isRefresh) {
            val reporter = analyticsReporter
            val event = reporter.eventFactory.createEvent(AnalyticsEventType.BANNER_REFRESH_TRIGGERS_REQUEST)
            event.placementInfo = reporter.createPlacementInfo(request)
            event.data.put("refresh_interval", request.bannerRefreshInterval)
            reporter.eventSender.send(event)
        } else if (mediationRequest.isAutoRequest) {
            val reporter = analyticsReporter
            val event = reporter.eventFactory.createEvent(AnalyticsEventType.PLACEMENT_AUTO_REQUEST)
            event.placementInfo = reporter.createPlacementInfo(request)
            reporter.eventSender.send(event)
        } else {
            val reporter = analyticsReporter
            val event = reporter.eventFactory.createEvent(AnalyticsEventType.PLACEMENT_MANUAL_REQUEST)
            event.placementInfo = reporter.createPlacementInfo(request)
            reporter.eventSender.send(event)
        }

        // A request without its own executor uses the manager's.
        if (mediationRequest.executorService == null) {
            mediationRequest.executorService = executorService
        }
        val key = Pair.create(
            adType,
            placementId
        )
        // Banners are never inserted into ongoingFetches, so for them this lookup is always null
        // and each banner call starts its own audit. For other types, putIfAbsent handles a race.
        // If another thread stored a future between the get and the put, that future is returned
        // and newFuture is abandoned before any event or audit starts. Example: two quick fetches
        // for (REWARDED, 5) run a single audit and get the same future.
        var future = ongoingFetches[key]
        if (future == null) {
            val newFuture = SettableFuture.create<WaterfallAuditResult>()
            if (adType != Constants.AdType.BANNER) {
                ongoingFetches.putIfAbsent(key, newFuture)?.let { return it }
            }

            // The fetch event carries the future before the audit begins, so consumers can follow
            // this fetch's outcome.
            adLifecycleEventStream.eventBus.sendEvent(
                AdLifecycleEventStream.FetchEvent(
                    adType,
                    placementId,
                    newFuture
                )
            )

            // An object rather than a lambda, so the auto-request runnable can re-run this same request
            val doRequest = object : () -> Unit {
                // Runs either at once or after the config loads; in both cases mediationConfig is
                // loaded by then. For non-test-suite requests with auto-request enabled, it reuses
                // the placement's retry manager, resetting it if stopped, or creates one. A new
                // manager retries this same object with the ad type's backoff intervals in
                // seconds.
                override fun invoke() {
                    if (!mediationRequest.isTestSuiteRequest) {
                        val sdkConfiguration = mediationConfig.getSDKConfiguration()
                        // Interstitial, rewarded and banner each read their own configured
                        // backoff. Any other ad type falls back to the default backoff.
                        val backoffIntervals: LongArray = when (adType) {
                            Constants.AdType.INTERSTITIAL ->
                                sdkConfiguration.interstitialConfiguration.autoRequestBackoff
                            Constants.AdType.REWARDED ->
                                sdkConfiguration.rewardedConfiguration.autoRequestBackoff
                            Constants.AdType.BANNER ->
                                sdkConfiguration.bannerConfiguration.autoRequestBackoff
                            else -> ConfigurationDefaultValues.DEFAULT_AUTO_REQUEST_BACKOFF
                        }
                        val autoRequestRunnable = AutoRequestRunnable(
                            this,
                            contextRef.pauseSignal,
                            executorService
                        )
                        if (autoRequestController.isAutoRequestEnabled(adType, placementId)) {
                            var retryManager = autoRequestController.retryManagers.get(placementId)
                            if (retryManager != null) {
                                if (retryManager.isStopped) {
                                    retryManager.reset()
                                }
                            } else {
                                retryManager = RetryManager(
                                    autoRequestRunnable,
                                    RetryManager.Backoff(backoffIntervals, TimeUnit.SECONDS),
                                    autoRequestController.scheduledExecutorService
                                )
                            }
                            // Stored even when an existing manager was reused, so the map always
                            // holds the manager in use for the placement.
                            autoRequestController.retryManagers.put(placementId, retryManager)
                        }
                    }
                    // The config is applied again because a deferred request skipped it at the
                    // start of startFetch. The banner refresh settings and mediation session id
                    // are set only now. The audit's outcome is then propagated into newFuture, the
                    // future callers hold.
                    SdkUtils.propagate(
                        placementsHandler.startWaterfallAudit(
                            placementId,
                            adType,
                            applyConfigToRequest(
                                mediationRequest,
                                mediationConfig
                            ),
                            WaterfallAuditCallback(
                                this@MediationManager,
                                adType
                            )
                        ),
                        newFuture,
                        executorService
                    )
                }
            }

            // Before the config loads, the request waits on loadedFuture. If the config never
            // loads, the audit never starts and newFuture stays pending.
            if (mediationConfig.isLoaded) {
                doRequest()
            } else {
                Logger.debug("The SDK hasn't finished starting.\n                         The request will proceed once it's done.")
                mediationConfig.loadedFuture.addListener(
                    FunctionRunnable(
                        doRequest
                    ),
                    executorService
                )
            }

            // Removing the key on completion, successful or not, lets the next startFetch for the
            // placement start a fresh audit instead of returning a finished future. For banners
            // the removal finds nothing.
            val auditListener = object : SettableFuture.Listener<WaterfallAuditResult> {
                override fun onComplete(o: WaterfallAuditResult?, e: Throwable?) {
                    ongoingFetches.remove(key)

                    Logger.info("Waterfall Audit is finished")
                    o?.let {
                        // A result counts as a fill only when a network was selected.
                        val status = if (it.selectedNetwork != null) {
                            WaterfallAuditResult.Status.FILL
                        } else {
                            WaterfallAuditResult.Status.NO_FILL
                        }
                        when (status) {
                            WaterfallAuditResult.Status.FILL -> {
                                val network = it.selectedNetwork
                                Logger.info("Waterfall audit result selected network - " + if (network != null) network.networkModel.name else "")
                            }
                            WaterfallAuditResult.Status.NO_FILL -> {
                                Logger.info("Waterfall audit result - NO FILL")
                            }
                            else -> {
                                // The third status is the error outcome
                                if (status.ordinal == 2) {
                                    Logger.info("Waterfall audit result error - " + null)
                                } else {
                                    Logger.info("Waterfall audit result error - not sure what happened 🤷")
                                }
                            }
                        }
                    } ?: run {
                        Logger.info("Waterfall error - ${e?.message}")
                    }
                }
            }
            newFuture.addListener(
                SettableFuture.ListenerRunnable(newFuture, auditListener),
                executorService
            )
            // Only a newly created future is returned here; a future found in the map is returned
            // unchanged.
            future = newFuture
        }
        return future
    }

    companion object {

        const val TAG = "MediationManager"
        private val instance = lazy { MediationManager() }

        @JvmStatic
        @Synchronized
        fun getInstance(): MediationManager {
            return instance.value
        }

        @JvmStatic
        fun applyConfig(manager: MediationManager, parsedConfig: MediationConfigParser.Result) {
            manager.mediationConfig.init(parsedConfig)
            val reporter = manager.analyticsReporter
            val eventsConfiguration: AnalyticsEventsConfiguration? =
                parsedConfig.configuration.get("events", null)
            try {
                reporter.eventSender.configurationProvider.setFallbackConfiguration(eventsConfiguration)
            } catch (e: ConfigurationSection.ConfigurationException) {
                Logger.error("The analytics events fallback provider cannot be set - default values will be used")
            }
            manager.placementsHandler.setPlacements(parsedConfig.placements)
            manager.adapterPool.configure(
                manager.mediationConfig.adapterConfigurations,
                manager.mediationConfig.getSDKConfiguration()
            )
        }

        @JvmStatic
        fun autoRequestPlacements(
            manager: MediationManager,
            placementIds: Collection<Number>,
            adType: Constants.AdType?
        ) {
            for (placementId in placementIds) {
                val id = placementId.toInt()
                if (manager.autoRequestController.isAutoRequestEnabled(adType, id)) {
                    manager.autoRequest(MediationRequest(adType, id))
                }
            }
        }

        @JvmStatic
        fun sendFetchEvents(
            manager: MediationManager,
            placementIds: Set<Number>,
            adType: Constants.AdType?
        ) {
            for (placementId in placementIds) {
                val id = placementId.toInt()
                manager.adLifecycleEventStream.eventBus.sendEvent(
                    AdLifecycleEventStream.FetchEvent(adType, id)
                )
            }
        }
    }

    /**
     * Changes the given request in place and returns that same object. Banner placements get the
     * placement's refresh interval and the no-fill refresh limit from the banner configuration,
     * which defaults to 3 when unset. Every request gets the mediation session id from the
     * config's exchange data.
     */
    fun applyConfigToRequest(
        request: MediationRequest,
        config: MediationConfig
    ): MediationRequest {
        val placement = placementsHandler.getPlacementForId(request.placementId)

        if (placement.adType == Constants.AdType.BANNER) {
            request.bannerRefreshInterval = placement.bannerRefreshInterval
            request.setBannerRefreshLimit(
                config.getSDKConfiguration().bannerConfiguration.get(
                    "refresh_no_fill_limit",
                    3
                ).toInt()
            )
        }

        request.setMediationSessionId(config.exchangeData["mediation_session_id"] as String?)
        return request
    }

    /**
     * Uses isAvailable, so asking for impression data on a stale fill can evict it and start an
     * auto-request, returning null. When the fill is ready, the data is built from the selected
     * network and its pricing value.
     */
    fun getImpressionData(adType: Constants.AdType, placementId: Int): ImpressionData? {
        if (isAvailable(adType, placementId)) {
            placementsHandler.getAuditResultImmediately(adType, placementId)?.takeIf {
                it.hasFill()
            }?.let { result ->
                val network = result.selectedNetwork
                return ImpressionDataFactory.create(
                    network,
                    network.pricingValue,
                    userSessionTracker
                )
            }
        }

        return null
    }

    /**
     * Reports only when a cached result with a fill exists; otherwise the call does nothing. The
     * age is the milliseconds since the result was created. Example: creationTime 10000 and now
     * 12500 give an age of 2500. Network info comes from the selected network's model, or from the
     * result's network name when no model is set.
     */
    fun reportLossNotification(
        adType: Constants.AdType,
        placementId: Int,
        reason: LossNotificationReason
    ) {
        placementsHandler.getAuditResultImmediately(adType, placementId)?.takeIf {
            it.hasFill()
        }?.let { result ->
            val reporter = analyticsReporter
            val now = System.currentTimeMillis()
            val dto = result.creationTime
            val model = result.selectedNetwork

            val event = reporter.eventFactory.createEvent(AnalyticsEventType.LOSS_NOTIFICATION)
            event.placementInfo = reporter.createPlacementInfo(result.request)
            event.auctionInfo = reporter.createAuctionInfo(result.auctionResult)
            event.data.put("loss_notification", reason)
            event.data.put("age", now - dto)
            event.data.put("ecpm", reporter.getEcpm(model))
            if (model != null) {
                event.networkInfo = reporter.createNetworkInfo(model.networkModel)
            } else {
                event.networkInfo = FallbackNetworkInfo(result.networkName)
            }
            reporter.eventSender.send(event)
        }
    }
}
