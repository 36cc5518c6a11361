/*
 * Runs a foreground Android service that receives hardware location updates, publishes each usable
 * reading live through the static EventListener and latestFix, and thins the readings into
 * breadcrumbs saved in OfflineGpsBreadcrumbStore. onStartCommand restores configuration from
 * SharedPreferences and the start Intent, posts the foreground notification, then registers the
 * location listener and a default-network callback; ACTION_STOP and ACTION_FLUSH take shorter
 * paths. Each saved breadcrumb is inserted on an IO coroutine. While the network is validated, the
 * queue is uploaded by HTTPS POST in batches of up to 50, and each batch is marked synced or
 * deleted according to the response code. The companion object keeps the live instance so other
 * code can refresh the token, flush or stop without binding.
 */
package com.tormeren.app.plugins

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.getcapacitor.JSObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Foreground GPS breadcrumb service with an offline queue.
 * Publishes live fixes via singleton [EventListener].
 */
class TeacherMapLocationService : Service() {

    /**
     * Callbacks arrive on different threads: onLiveFix on the main looper used for location
     * updates, onBreadcrumbRecorded on an IO coroutine, onConnectivityChanged from the network
     * callback, and onTrackingStateChanged from whichever thread starts or stops tracking.
     */
    interface EventListener {
        fun onLiveFix(payload: JSObject)
        fun onBreadcrumbRecorded(payload: JSObject)
        fun onConnectivityChanged(online: Boolean, unsyncedCount: Int)
        fun onTrackingStateChanged(isTracking: Boolean)
    }

    /**
     * SupervisorJob keeps a failing insert or flush coroutine from cancelling its siblings;
     * onDestroy cancels the scope, which abandons any work still in flight.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var locationManager: LocationManager
    private lateinit var connectivityManager: ConnectivityManager
    private lateinit var store: OfflineGpsBreadcrumbStore
    private lateinit var prefs: SharedPreferences
    /**
     * Lets only one upload loop run at a time. compareAndSet in flushPendingBreadcrumbsInternal
     * claims it and the outer finally releases it, so a concurrent request returns at once instead
     * of queueing.
     */
    private val isFlushing = AtomicBoolean(false)
    /**
     * Registration is tracked so the callback is registered once and unregistered only if
     * registered, because unregistering an unknown callback throws.
     */
    private var networkCallbackRegistered = false

    /**
     * Volatile because start commands and token refreshes write these on the main thread while
     * flush coroutines read them on IO threads.
     */
    @Volatile
    private var companyId: String = ""
    @Volatile
    private var driverId: String = ""
    @Volatile
    private var authBearerToken: String? = null
    @Volatile
    private var apiKey: String? = null
    @Volatile
    private var syncEndpointUrl: String? = null
    /**
     * These thresholds drive the save decision in handleLocation. Every restore clamps them:
     * distance to 5–500 m, moving interval to 3–120 s, idle interval to 30–600 s, and accuracy to
     * 10–150 m.
     */
    private var movingDistanceMeters = DEFAULT_MOVING_DISTANCE_M
    private var movingIntervalMs = DEFAULT_MOVING_INTERVAL_MS
    private var idleIntervalMs = DEFAULT_IDLE_INTERVAL_MS
    private var maxAccuracyMeters = DEFAULT_MAX_ACCURACY_M

    /**
     * Reference point for derived speed and heading. It moves only when there is none yet or the
     * device is at least 4 m away, so small jitter does not keep resetting it.
     */
    private var lastAnchorLocation: Location? = null
    /**
     * The last persisted location and its wall-clock save time decide whether the next reading is
     * far or late enough to save. Neither is persisted, so the first accepted reading after a
     * restart is always saved.
     */
    private var lastSavedLocation: Location? = null
    private var lastSavedAtMs: Long = 0L
    /** وقت آخر قراءة واردة من مزوّد الأقمار الصناعية (لتفضيل GPS على الشبكة) */
    private var lastHardwareGpsMs: Long = 0L

    /**
     * activeService is published first so companion helpers can reach this instance. The channel
     * must exist before onStartCommand posts the foreground notification to it.
     */
    override fun onCreate() {
        super.onCreate()
        activeService = this
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        store = OfflineGpsBreadcrumbStore(this)
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        ensureNotificationChannel()
    }

    /**
     * Reached through updateLiveAuthToken. The token is also stored (a blank one removed), so a
     * later restore from prefs keeps it. Flushes return early without a token, so a new non-blank
     * token during tracking starts an upload attempt right away.
     */
    internal fun onAuthTokenRefreshed(newBearerToken: String) {
        authBearerToken = newBearerToken
        prefs.edit().putString(EXTRA_AUTH_BEARER, newBearerToken.ifBlank { null }).apply()
        if (newBearerToken.isNotBlank() && isRunning) {
            flushPendingBreadcrumbsAsync()
        }
    }

    /** نستعيد الإعدادات المحفوظة، ثم نطبّق ما يصل في الـ Intent (إن وُجد) ونحفظه. */
    private fun restoreConfigFromPrefsAndIntent(intent: Intent?) {
        // Prefs are read first, with the current fields as fallbacks, so a null Intent
        // (ACTION_FLUSH or a sticky restart) just reloads the last saved config. Intent extras
        // then override: IDs only when non-blank, numbers only when the extra is present, and
        // every number is clamped again. For example, a movingIntervalMs of 1000 becomes 3000.
        companyId = prefs.getString(EXTRA_COMPANY_ID, companyId).orEmpty()
        driverId = prefs.getString(EXTRA_DRIVER_ID, driverId).orEmpty()
        movingDistanceMeters = prefs.getFloat(EXTRA_MOVING_DISTANCE_M, DEFAULT_MOVING_DISTANCE_M)
            .coerceIn(5f, 500f)
        movingIntervalMs = prefs.getLong(EXTRA_MOVING_INTERVAL_MS, DEFAULT_MOVING_INTERVAL_MS)
            .coerceIn(3_000L, 120_000L)
        idleIntervalMs = prefs.getLong(EXTRA_IDLE_INTERVAL_MS, DEFAULT_IDLE_INTERVAL_MS)
            .coerceIn(30_000L, 600_000L)
        maxAccuracyMeters = prefs.getFloat(EXTRA_MAX_ACCURACY_M, DEFAULT_MAX_ACCURACY_M)
            .coerceIn(10f, 150f)
        syncEndpointUrl = prefs.getString(EXTRA_SYNC_ENDPOINT_URL, syncEndpointUrl)
        authBearerToken = prefs.getString(EXTRA_AUTH_BEARER, authBearerToken)
        apiKey = prefs.getString(EXTRA_API_KEY, apiKey)
        if (intent != null) {
            intent.getStringExtra(EXTRA_COMPANY_ID)?.takeIf { it.isNotBlank() }?.let { companyId = it }
            intent.getStringExtra(EXTRA_DRIVER_ID)?.takeIf { it.isNotBlank() }?.let { driverId = it }
            if (intent.hasExtra(EXTRA_MOVING_DISTANCE_M)) {
                movingDistanceMeters = intent.getFloatExtra(EXTRA_MOVING_DISTANCE_M, movingDistanceMeters)
                    .coerceIn(5f, 500f)
            }
            if (intent.hasExtra(EXTRA_MOVING_INTERVAL_MS)) {
                movingIntervalMs = intent.getLongExtra(EXTRA_MOVING_INTERVAL_MS, movingIntervalMs)
                    .coerceIn(3_000L, 120_000L)
            }
            if (intent.hasExtra(EXTRA_IDLE_INTERVAL_MS)) {
                idleIntervalMs = intent.getLongExtra(EXTRA_IDLE_INTERVAL_MS, idleIntervalMs)
                    .coerceIn(30_000L, 600_000L)
            }
            if (intent.hasExtra(EXTRA_MAX_ACCURACY_M)) {
                maxAccuracyMeters = intent.getFloatExtra(EXTRA_MAX_ACCURACY_M, maxAccuracyMeters)
                    .coerceIn(10f, 150f)
            }
            // Endpoint, token and key are taken whenever the extra exists, even if blank. Blank
            // values are then ignored at flush time, which falls back to prefs.
            intent.getStringExtra(EXTRA_SYNC_ENDPOINT_URL)?.let { syncEndpointUrl = it }
            intent.getStringExtra(EXTRA_AUTH_BEARER)?.let { authBearerToken = it }
            intent.getStringExtra(EXTRA_API_KEY)?.let { apiKey = it }
            // The merged values are written back only when an Intent was given, so later
            // null-Intent restarts and flushes see the same config. apply() writes asynchronously.
            prefs.edit()
                .putString(EXTRA_COMPANY_ID, companyId)
                .putString(EXTRA_DRIVER_ID, driverId)
                .putFloat(EXTRA_MOVING_DISTANCE_M, movingDistanceMeters)
                .putLong(EXTRA_MOVING_INTERVAL_MS, movingIntervalMs)
                .putLong(EXTRA_IDLE_INTERVAL_MS, idleIntervalMs)
                .putFloat(EXTRA_MAX_ACCURACY_M, maxAccuracyMeters)
                .putString(EXTRA_SYNC_ENDPOINT_URL, syncEndpointUrl)
                .putString(EXTRA_AUTH_BEARER, authBearerToken)
                .putString(EXTRA_API_KEY, apiKey)
                .apply()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stop and flush are handled before any foreground promotion. Every other action,
        // including a null Intent after a sticky restart, goes through the start path below.
        when (intent?.action) {
            ACTION_STOP -> {
                stopTrackingInternal()
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_FLUSH -> {
                restoreConfigFromPrefsAndIntent(null)
                flushPendingBreadcrumbsAsync()
                // Flush returns sticky only when tracking is already running. A flush request
                // alone therefore does not ask the system to recreate the service after it is
                // killed.
                return if (isRunning) START_STICKY else START_NOT_STICKY
            }
        }

        // The foreground start is attempted before the permission and config checks. Each failure
        // path tears down, calls stopSelf and returns not-sticky, so the service is not recreated.
        val notification = buildTrackingNotification()
        // The location foreground-service type is passed only from API 29 onward; earlier versions
        // get 0.
        val fgsType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        } else {
            0
        }

        // The platform can refuse a foreground-service start by throwing. Catching it lets the
        // service shut itself down instead of crashing.
        try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, fgsType)
        } catch (e: Exception) {
            stopTrackingInternal()
            stopSelf()
            return START_NOT_STICKY
        }

        // Either fine or coarse permission is enough to continue.
        if (!hasLocationPermission()) {
            stopTrackingInternal()
            stopSelf()
            return START_NOT_STICKY
        }

        // Config must be restored before this check. Without both IDs no breadcrumb could be
        // attributed, so tracking does not start.
        restoreConfigFromPrefsAndIntent(intent)
        if (companyId.isBlank() || driverId.isBlank()) {
            stopTrackingInternal()
            stopSelf()
            return START_NOT_STICKY
        }

        // Both are re-armed on every start command. startHardwareLocationListeners removes earlier
        // updates first, and registerConnectivityMonitor does nothing if already registered, so
        // repeated starts do not duplicate callbacks.
        startHardwareLocationListeners()
        registerConnectivityMonitor()

        // isRunning is set only once the listeners exist; onAuthTokenRefreshed and the
        // ACTION_FLUSH branch read it.
        isRunning = true
        eventListener?.onTrackingStateChanged(true)
        flushPendingBreadcrumbsAsync()
        // On API 29+ without background-location permission the service returns not-sticky and is
        // not recreated after being killed. Otherwise a sticky restart comes back with a null
        // Intent and relies on the saved prefs.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            START_NOT_STICKY
        } else {
            START_STICKY
        }
    }

    /**
     * Started-only service; binding returns no interface.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // activeService is cleared only if it still points here, so a newer instance is not unset.
        // The scope is cancelled after the listeners stop, which abandons pending inserts or
        // uploads; errors from closing the store are ignored.
        if (activeService === this) {
            activeService = null
        }
        stopTrackingInternal()
        serviceScope.cancel()
        runCatching { store.close() }
        super.onDestroy()
    }

    private fun hasLocationPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }

    /**
     * Providers are tried in order: on API 31+ the fused provider (2 s, 2 m), returning if that
     * request succeeds; then GPS (2 s, 2 m), likewise; and if GPS is absent or its request fails
     * (as it does with only coarse permission below API 31), network (5 s, 10 m).
     * Updates are delivered on the main looper, so handleLocation and the fields it touches run on
     * the main thread. Any earlier registration is removed first. Request failures are swallowed,
     * so if every request fails no readings arrive.
     */
    private fun startHardwareLocationListeners() {
        runCatching { locationManager.removeUpdates(locationListener) }
        val providers = locationManager.allProviders
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && providers.contains(LocationManager.FUSED_PROVIDER)) {
            val fusedAttempt = runCatching {
                locationManager.requestLocationUpdates(
                    LocationManager.FUSED_PROVIDER,
                    2000L,
                    2f,
                    locationListener,
                    Looper.getMainLooper(),
                )
            }
            // The return in onSuccess is a non-local return from the inline lambda. It leaves the
            // whole function and skips the GPS and network fallbacks.
            fusedAttempt.fold(
                onSuccess = { return },
                onFailure = { }
            )
        }
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            runCatching {
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    2000L,
                    2f,
                    locationListener,
                    Looper.getMainLooper(),
                )
            }.onSuccess { return }
        }
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            runCatching {
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    5000L,
                    10f,
                    locationListener,
                    Looper.getMainLooper(),
                )
            }
        }
    }

    /**
     * The flag is set only if registration did not throw, so a failed attempt is retried on the
     * next start.
     */
    private fun registerConnectivityMonitor() {
        if (networkCallbackRegistered) return
        runCatching {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
            networkCallbackRegistered = true
        }
    }

    /**
     * Each platform call is wrapped in runCatching so one failure does not skip the later steps. A
     * second call, as happens when ACTION_STOP is followed by onDestroy, only repeats
     * onTrackingStateChanged(false).
     */
    private fun stopTrackingInternal() {
        isRunning = false
        runCatching { locationManager.removeUpdates(locationListener) }
        if (networkCallbackRegistered) {
            runCatching { connectivityManager.unregisterNetworkCallback(networkCallback) }
            networkCallbackRegistered = false
        }
        runCatching { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE) }
        eventListener?.onTrackingStateChanged(false)
    }

    /**
     * Only onLocationChanged does any work. Provider enable and disable events are ignored, so no
     * provider is swapped in when one is turned off.
     */
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            handleLocation(location)
        }

        @Deprecated("Deprecated in Android API")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}
    }

    /**
     * For each reading: drop invalid, stale or held-off readings, compute derived values, publish
     * the live payload, then apply the accuracy and ID gates and the distance/time thinning before
     * persisting. Readings too inaccurate to save are still published live.
     */
    private fun handleLocation(location: Location) {
        if (!location.latitude.isFinite() || !location.longitude.isFinite()) return
        if (location.latitude == 0.0 && location.longitude == 0.0) return

        val now = System.currentTimeMillis()
        val provider = location.provider ?: LocationManager.GPS_PROVIDER

        // A reading whose timestamp is more than 90 s behind the device clock is dropped; a
        // timestamp of 0 skips the check. For example, now 1,000,000 and time 900,000 give
        // 100,000, which is over 90,000, so the reading is dropped.
        if (location.time > 0 && now - location.time > MAX_STALE_FIX_AGE_MS) {
            return
        }

        // Within 3.8 s of a GPS-provider reading, readings from any other provider are discarded,
        // and each GPS reading restarts that window. For example, GPS at t and network at t+3000
        // means the network reading is dropped, while at t+4000 it is kept. A negative difference
        // falls outside the range, so the reading is kept.
        if (provider != LocationManager.GPS_PROVIDER) {
            if (lastHardwareGpsMs > 0 && now - lastHardwareGpsMs in 0L..GPS_PRIMARY_HOLD_MS) {
                return
            }
        } else {
            lastHardwareGpsMs = now
        }

        // Accuracy is raised to at least 1 m. When it is missing or non-finite,
        // DEFAULT_MOVING_DISTANCE_M (25) is used, which passes the default 50 m save limit.
        val accuracy = if (location.hasAccuracy() && location.accuracy.isFinite()) {
            location.accuracy.coerceAtLeast(1f)
        } else {
            DEFAULT_MOVING_DISTANCE_M
        }

        // Readings worse than 2000 m are not even published live.
        if (accuracy > 2_000f) return

        val speedKmhRaw = computeSpeedKmh(location)
        val headingDeg = computeHeadingDeg(location, speedKmhRaw)
        val batteryPct = readBatteryPercent()
        val recordedIso = formatIsoUtc(now)

        // heading_deg and battery_pct become JSON null when unknown, and isMoving uses the 4 km/h
        // threshold that also picks the save interval below.
        val livePayload = JSObject()
            .put("lat", location.latitude)
            .put("lng", location.longitude)
            .put("accuracy_m", accuracy)
            .put("speed_kmh", speedKmhRaw)
            .put("heading_deg", headingDeg?.toDouble() ?: JSObject.NULL)
            .put("battery_pct", batteryPct ?: JSObject.NULL)
            .put("provider", provider)
            .put("recorded_at", recordedIso)
            .put("recorded_ms", now)
            .put("isMoving", speedKmhRaw >= MOVING_SPEED_THRESHOLD_KMH)

        // latestFix is set before the accuracy and ID gates, so it can hold a reading that is
        // never saved.
        latestFix = livePayload
        eventListener?.onLiveFix(livePayload)

        if (accuracy > maxAccuracyMeters) return
        if (companyId.isBlank() || driverId.isBlank()) return

        val prev = lastSavedLocation
        val prevTime = lastSavedAtMs
        // Before the first save, or when distanceTo is non-finite, MAX_VALUE makes the time or
        // distance test pass.
        val timeSince = if (prevTime > 0L) now - prevTime else Long.MAX_VALUE
        val distanceSince = prev?.let {
            val d = it.distanceTo(location)
            if (d.isFinite()) d else Float.MAX_VALUE
        } ?: Float.MAX_VALUE

        // With defaults and a speed of 20 km/h, a reading is saved once it is 25 m from the last
        // saved one or 15 s have passed. Below 4 km/h it needs 25 m or 120 s.
        val shouldSave = when {
            prev == null -> true
            speedKmhRaw >= MOVING_SPEED_THRESHOLD_KMH ->
                distanceSince >= movingDistanceMeters || timeSince >= movingIntervalMs
            else ->
                distanceSince >= movingDistanceMeters || timeSince >= idleIntervalMs
        }

        if (!shouldSave) return

        // These are updated synchronously on the main thread, before the insert coroutine runs, so
        // the following readings are compared against this one even while its insert is pending.
        lastSavedLocation = location
        lastSavedAtMs = now

        // The id starts with the creation millisecond (see generateUuidV7), and synced=false makes
        // the point eligible for getUnsynced.
        val breadcrumb = OfflineGpsBreadcrumb(
            id = generateUuidV7(),
            companyId = companyId,
            driverId = driverId,
            lat = location.latitude,
            lng = location.longitude,
            accuracyMeters = accuracy,
            speedKmh = speedKmhRaw,
            headingDeg = headingDeg,
            batteryPct = batteryPct,
            provider = provider,
            recordedAtIso = recordedIso,
            recordedAtMs = now,
            synced = false,
        )

        // Runs on IO: insert, report the unsynced count, then upload if online. If offline, the
        // upload waits for the network callback. isFlushing keeps this direct call from
        // overlapping another flush.
        serviceScope.launch {
            store.insert(breadcrumb)
            eventListener?.let { listener ->
                val recordedPayload = breadcrumb.toJSObject().put(
                    "unsyncedCount",
                    store.countUnsynced(breadcrumb.companyId, breadcrumb.driverId),
                )
                listener.onBreadcrumbRecorded(recordedPayload)
            }
            if (isNetworkOnline()) {
                flushPendingBreadcrumbsInternal()
            }
        }
    }

    /**
     * سرعة مُقدّرة بالكيلومتر/ساعة.
     *  - نعتمد `location.speed` متى كانت متاحة وصالحة.
     *  - وإلا نحسبها مسافة/زمن من نقطة الارتكاز، وإلا نُعيد 0.
     */
    private fun computeSpeedKmh(location: Location): Float {
        // The reported speed in m/s is multiplied by 3.6 and capped at 160; for example, 10 m/s
        // gives 36 km/h. A reported 0 is used as is.
        if (location.hasSpeed() && location.speed.isFinite() && location.speed >= 0f) {
            return (location.speed * 3.6f).coerceIn(0f, 160f)
        }

        // The fallback uses reading timestamps, not the wall clock. It needs an older anchor, a
        // gap of 0.5–20 s and at least 3 m; for example, 50 m in 10 s is 5 m/s, giving 18 km/h,
        // capped at 140. computeHeadingDeg moves the anchor after this call, so speed always uses
        // the anchor from before this reading.
        val anchor = lastAnchorLocation
        if (anchor != null && location.time > anchor.time) {
            val seconds = (location.time - anchor.time) / 1000f
            val distance = anchor.distanceTo(location)
            if (seconds in 0.5f..20f && distance.isFinite() && distance >= 3f) {
                return ((distance / seconds) * 3.6f).coerceIn(0f, 140f)
            }
        }
        return 0f
    }

    /**
     * اتجاه الحركة (Heading) بالدرجات.
     * - إن كان `location.bearing` متاحاً والسرعة ≥ 2.8 كم/س، نعتمده.
     * - وإلا، إن ابتعد الجهاز ≥ 4 م عن نقطة الارتكاز، نحسب الاتجاه هندسياً.
     * - وإلا نُعيد null.
     */
    private fun computeHeadingDeg(location: Location, fallbackSpeedKmh: Float): Float? {
        // Must run after computeSpeedKmh because it may move the shared anchor. Bearings are
        // normalized into 0–360 by ((b % 360) + 360) % 360, so −90 becomes 270 and 450 becomes 90.
        // A non-finite distance counts as 0.
        var anchor = lastAnchorLocation
        var distance = anchor?.let {
            val d = it.distanceTo(location)
            if (d.isFinite()) d else 0f
        } ?: 0f

        val bearing = location.bearing
        val headingFromSensor =
            if (location.hasBearing() && bearing.isFinite() && fallbackSpeedKmh >= 2.8f) {
                ((bearing % 360f) + 360f) % 360f
            } else {
                anchor?.takeIf { distance >= 4f }?.bearingTo(location)?.let { ((it % 360f) + 360f) % 360f }
            }

        // The anchor advances only when absent or at least 4 m away. Slow drift is therefore
        // measured against a fixed point until it crosses 4 m. This happens whether or not the
        // reading is later saved.
        if (anchor == null || distance >= 4f) {
            lastAnchorLocation = location
        }
        return headingFromSensor
    }

    /**
     * Null when the service is unavailable, the call throws, or the value is outside 0–100.
     */
    private fun readBatteryPercent(): Int? {
        return runCatching {
            val bm = getSystemService(BATTERY_SERVICE) as? BatteryManager ?: return@runCatching null
            val pct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            pct.takeIf { it in 0..100 }
        }.getOrNull()
    }

    /**
     * Both the internet and validated capabilities are required, so a connected but unvalidated
     * network counts as offline. Any exception gives false.
     */
    private fun isNetworkOnline(): Boolean {
        return runCatching {
            val network = connectivityManager.activeNetwork ?: return@runCatching false
            val caps = connectivityManager.getNetworkCapabilities(network) ?: return@runCatching false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }.getOrDefault(false)
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // Blank IDs are passed as null to countUnsynced. The count runs synchronously on the
        // callback's thread.
        override fun onAvailable(network: Network) {
            val company = if (companyId.isNotBlank()) companyId else null
            val driver = if (driverId.isNotBlank()) driverId else null
            eventListener?.onConnectivityChanged(
                true,
                store.countUnsynced(company, driver),
            )
            flushPendingBreadcrumbsAsync()
        }

        // Reports the real current state, because another network may still be up after this one
        // is lost.
        override fun onLost(network: Network) {
            val company = if (companyId.isNotBlank()) companyId else null
            val driver = if (driverId.isNotBlank()) driverId else null
            eventListener?.onConnectivityChanged(
                isNetworkOnline(),
                store.countUnsynced(company, driver),
            )
        }

        // onAvailable can fire before validation, in which case its flush exits at
        // isNetworkOnline. This callback retries once validation arrives.
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                flushPendingBreadcrumbsAsync()
            }
        }
    }

    /**
     * Fire-and-forget on IO. Overlapping calls collapse into one running loop through isFlushing.
     */
    internal fun flushPendingBreadcrumbsAsync() {
        serviceScope.launch { flushPendingBreadcrumbsInternal() }
    }

    private fun flushPendingBreadcrumbsInternal() {
        val endpoint = syncEndpointUrl ?: prefs.getString(EXTRA_SYNC_ENDPOINT_URL, null) ?: return
        if (!endpoint.startsWith("https://")) return

        val token = authBearerToken?.takeIf { it.isNotBlank() }
            ?: prefs.getString(EXTRA_AUTH_BEARER, null)?.takeIf { it.isNotBlank() }
            ?: return
        val key = apiKey?.takeIf { it.isNotBlank() }
            ?: prefs.getString(EXTRA_API_KEY, null)?.takeIf { it.isNotBlank() }

        val filterCompany = companyId.ifBlank { prefs.getString(EXTRA_COMPANY_ID, null)?.trim().orEmpty() }
        val filterDriver = driverId.ifBlank { prefs.getString(EXTRA_DRIVER_ID, null)?.trim().orEmpty() }
        if (filterCompany.isBlank() || filterDriver.isBlank()) return
        if (!isNetworkOnline()) return
        if (!isFlushing.compareAndSet(false, true)) return

        try {
            // Each pass sends up to 50 unsynced points for this company and driver. The loop ends
            // when the batch is empty, the network drops, or a response is neither 2xx nor
            // 400/422.
            while (isNetworkOnline()) {
                val batch = store.getUnsynced(SYNC_BATCH_SIZE, filterCompany, filterDriver)
                if (batch.isEmpty()) break

                // p_company_id is taken from the first point of the batch.
                val companyId = batch.first().companyId
                val payload = JSONObject().apply {
                    put("p_company_id", companyId)
                    put("p_points", JSONArray().apply {
                        batch.forEach { put(it.toUploadJson()) }
                    })
                }

                // A new connection is opened per batch, with 15 s connect and read timeouts. A
                // timeout or I/O error is caught by the outer handler, ends the loop and keeps the
                // points.
                val conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = HTTP_TIMEOUT_MS
                    readTimeout = HTTP_TIMEOUT_MS
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    key?.let { setRequestProperty("apikey", it) }
                    setRequestProperty("Authorization", "Bearer $token")
                }

                try {
                    OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(payload.toString()) }

                    val code = conn.responseCode
                    // The response body is read and discarded, and errors while reading are
                    // ignored; only the status code affects the queue.
                    val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                    runCatching { stream?.use { it.readBytes() } }

                    val ids = batch.map { it.id }
                    when {
                        // 2xx marks the batch synced. 400 or 422 deletes it permanently and the
                        // loop continues with the next batch.
                        code in 200..299 -> store.markSynced(ids)
                        code == 400 || code == 422 -> store.deleteByIds(ids)
                        else -> {
                            // 403: نحذف الدفعة المرفوضة ونتوقف؛ أي رمز آخر: نتوقف دون حذف.
                            if (code == 403) store.deleteByIds(ids)
                            break
                        }
                    }
                } finally {
                    // Disconnects even when writing or reading throws.
                    conn.disconnect()
                }
            }
        } catch (_: Exception) {
            // إعادة المحاولة عند onAvailable أو عند التقاط أول فسحة تزامن.
        } finally {
            // Released in the outer finally so an exception cannot leave later flushes blocked.
            isFlushing.set(false)
        }
    }

    /**
     * A low-importance channel without a badge. Creating it again with the same ID on each
     * onCreate updates the existing channel rather than adding one.
     */
    private fun ensureNotificationChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "تتبع خط السير (Teacher Map)",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "إشعار مستمر لتتبع خط سير المندوب بدقة دون إنترنت وعند توفر الشبكة"
            setShowBadge(false)
        }
        manager?.createNotificationChannel(channel)
    }

    /**
     * Tapping the notification opens the app's launch activity. If there is none, the notification
     * has no tap action. FLAG_IMMUTABLE is required for PendingIntents on API 31+.
     */
    private fun buildTrackingNotification(): Notification {
        val openAppIntent = packageManager.getLaunchIntentForPackage(packageName)
        val pendingIntent = openAppIntent?.let {
            PendingIntent.getActivity(
                this,
                0,
                it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }

        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle("Teacher Map • تتبع خط السير نشط")
            .setContentText("جاري تسجيل المسار عبر GPS (يعمل دون إنترنت ويزامن تلقائياً)")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(pendingIntent)
            .build()
    }

    companion object {
        /**
         * The EXTRA_* names serve both as Intent extra keys and as SharedPreferences keys, so
         * stored and incoming values line up.
         */
        const val PREFS_NAME = "teachermap_bg_gps_prefs"
        const val KEY_NOTIF_PROMPTED_ONCE = "notif_prompted_once"

        const val ACTION_START = "com.tormeren.app.action.START_GPS_TRACKING"
        const val ACTION_STOP = "com.tormeren.app.action.STOP_GPS_TRACKING"
        const val ACTION_FLUSH = "com.tormeren.app.action.FLUSH_GPS_BREADCRUMBS"

        const val EXTRA_COMPANY_ID = "companyId"
        const val EXTRA_DRIVER_ID = "driverId"
        const val EXTRA_AUTH_BEARER = "authBearerToken"
        const val EXTRA_API_KEY = "apiKey"
        const val EXTRA_SYNC_ENDPOINT_URL = "syncEndpointUrl"
        const val EXTRA_MOVING_DISTANCE_M = "movingDistanceMeters"
        const val EXTRA_MOVING_INTERVAL_MS = "movingIntervalMs"
        const val EXTRA_IDLE_INTERVAL_MS = "idleIntervalMs"
        const val EXTRA_MAX_ACCURACY_M = "maxAccuracyMeters"

        const val DEFAULT_MOVING_DISTANCE_M = 25f
        const val DEFAULT_MOVING_INTERVAL_MS = 15_000L
        const val DEFAULT_IDLE_INTERVAL_MS = 120_000L
        const val DEFAULT_MAX_ACCURACY_M = 50f
        /** تجاهل قفزات الشبكة المتأخرة بعد قراءة GPS أساسي حديثة */
        private const val GPS_PRIMARY_HOLD_MS = 3_800L
        /** تجاهل أي قراءة أقدم من 90 ثانية. */
        private const val MAX_STALE_FIX_AGE_MS = 90_000L

        /** عتبة الحركة بالكيلومتر/ساعة (≥ هذه القيمة → وضع "متحرك"). */
        const val MOVING_SPEED_THRESHOLD_KMH = 4f

        /**
         * Maximum number of points per POST, so a long offline queue is uploaded over several
         * requests.
         */
        private const val SYNC_BATCH_SIZE = 50
        private const val HTTP_TIMEOUT_MS = 15_000

        private const val NOTIFICATION_CHANNEL_ID = "teachermap_location_tracking"
        private const val NOTIFICATION_ID = 4107

        /**
         * Shared source of the random bits in generated ids.
         */
        private val secureRandom = SecureRandom()

        /**
         * Set in onCreate and cleared in onDestroy; companion helpers do nothing while it is null.
         */
        @Volatile
        private var activeService: TeacherMapLocationService? = null

        /**
         * Assigned from outside the service. While it is null, events are dropped but tracking and
         * saving continue.
         */
        @Volatile
        var eventListener: EventListener? = null

        /**
         * Readable anywhere but written only inside the service; start, stop and the flush return
         * value depend on it.
         */
        @Volatile
        var isRunning: Boolean = false
            private set

        @Volatile
        var latestFix: JSObject? = null
            private set

        fun updateLiveAuthToken(newBearerToken: String) {
            activeService?.onAuthTokenRefreshed(newBearerToken)
        }

        fun requestFlushActiveService() {
            activeService?.flushPendingBreadcrumbsAsync()
        }

        /**
         * Tears down on the caller's thread; stopSelf then leads to onDestroy, which runs teardown
         * again.
         */
        fun requestStopActiveService() {
            activeService?.let {
                it.stopTrackingInternal()
                it.stopSelf()
            }
        }

        /**
         * Builds a version-7 UUID. Bytes 0–5 hold the 48-bit millisecond timestamp, most
         * significant byte first. The high nibble of byte 6 is set to 7 and the top two bits of
         * byte 8 to binary 10. The rest stays random, and 16 bytes give 32 hex characters split
         * 8-4-4-4-12.
         */
        fun generateUuidV7(): String {
            val timestampMs = System.currentTimeMillis()
            val randomBytes = ByteArray(16)
            secureRandom.nextBytes(randomBytes)
            randomBytes[0] = (timestampMs ushr 40 and 0xFF).toByte()
            randomBytes[1] = (timestampMs ushr 32 and 0xFF).toByte()
            randomBytes[2] = (timestampMs ushr 24 and 0xFF).toByte()
            randomBytes[3] = (timestampMs ushr 16 and 0xFF).toByte()
            randomBytes[4] = (timestampMs ushr 8 and 0xFF).toByte()
            randomBytes[5] = (timestampMs and 0xFF).toByte()
            // For example, a random byte 6 of 0xA3 becomes (0xA3 and 0x0F) or 0x70 = 0x73, and a
            // byte 8 of 0xFF becomes (0xFF and 0x3F) or 0x80 = 0xBF.
            randomBytes[6] = ((randomBytes[6].toInt() and 0x0F) or 0x70).toByte()
            randomBytes[8] = ((randomBytes[8].toInt() and 0x3F) or 0x80).toByte()

            // %02x on a Byte formats negative values as unsigned, so every byte yields exactly two
            // characters.
            val hex = randomBytes.joinToString("") { "%02x".format(it) }
            return buildString {
                append(hex.substring(0, 8))
                append('-')
                append(hex.substring(8, 12))
                append('-')
                append(hex.substring(12, 16))
                append('-')
                append(hex.substring(16, 20))
                append('-')
                append(hex.substring(20))
            }
        }

        /**
         * A new formatter on each call avoids sharing SimpleDateFormat's mutable state. It gives
         * UTC time with milliseconds and a literal Z suffix.
         */
        private fun formatIsoUtc(epochMs: Long): String {
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            return sdf.format(Date(epochMs))
        }
    }
}
