/*
 * Connects a web layer to a foreground location-tracking service and an on-device breadcrumb
 * queue. On load it subscribes to the service's event listener and passes each event on to
 * JavaScript listeners. On destroy it unsubscribes and closes the store. startTracking persists
 * settings and credentials to shared preferences and also sends them in the start intent, so later
 * status and queue queries default to the same company and driver. Permission prompts go through
 * Capacitor aliases and resolve in callbacks, while getCurrentFix races a one-shot provider read
 * against a main-thread timeout so that exactly one result is delivered.
 */
package com.tormeren.app.plugins

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * These aliases are the names that requestPermissionForAlias(es) and getPermissionState use below;
 * "location" groups fine and coarse permissions under one prompt.
 */
@CapacitorPlugin(
    name = "BackgroundGps",
    permissions = [
        Permission(alias = "location", strings = [
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ]),
        Permission(alias = "backgroundLocation", strings = [
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ]),
        Permission(alias = "notifications", strings = [
            Manifest.permission.POST_NOTIFICATIONS
        ])
    ]
)
class BackgroundGpsPlugin : Plugin() {
    /**
     * Created in load and used by the status, queue and stop methods; handleOnDestroy checks
     * isInitialized before closing it.
     */
    private lateinit var store: OfflineGpsBreadcrumbStore

    /**
     * All persisted settings, ids, credentials and the one-time notification-prompt flag live in
     * this single preferences file, opened in private mode.
     */
    private fun prefs(): SharedPreferences =
        context.getSharedPreferences(TeacherMapLocationService.PREFS_NAME, Context.MODE_PRIVATE)

    override fun load() {
        super.load()
        store = OfflineGpsBreadcrumbStore(context)
        // Payloads for live fixes and recorded breadcrumbs come from the service as they are,
        // while the connectivity and tracking-state payloads are built here from the listener
        // arguments.
        TeacherMapLocationService.eventListener = object : TeacherMapLocationService.EventListener {
            override fun onLiveFix(payload: JSObject) {
                notifyListeners("gpsFix", payload)
            }

            override fun onBreadcrumbRecorded(payload: JSObject) {
                notifyListeners("breadcrumbRecorded", payload)
            }

            override fun onConnectivityChanged(online: Boolean, unsyncedCount: Int) {
                notifyListeners(
                    "connectivityChanged",
                    JSObject()
                        .put("online", online)
                        .put("unsyncedCount", unsyncedCount)
                )
            }

            override fun onTrackingStateChanged(isTracking: Boolean) {
                notifyListeners(
                    "trackingStateChanged",
                    JSObject().put("isTracking", isTracking)
                )
            }
        }
    }

    override fun handleOnDestroy() {
        // The listener is cleared first, so the service has no path to this plugin once teardown
        // begins. Errors while closing the store are swallowed, so super.handleOnDestroy always
        // runs.
        TeacherMapLocationService.eventListener = null
        runCatching {
            if (::store.isInitialized) {
                store.close()
            }
        }
        super.handleOnDestroy()
    }

    /**
     * Either grant is enough, so a coarse-only grant passes every location gate below, including
     * startTracking.
     */
    private fun hasFineOrCoarsePermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }

    private fun hasBackgroundLocationPermission(): Boolean {
        // Background location is a separate runtime permission only from Android 10 (Q); on
        // earlier versions this returns true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun hasNotificationPermission(): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13; on earlier versions
        // this returns true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun isGpsProviderEnabled(): Boolean {
        // Any exception while querying the manager is reported as GPS being off.
        return runCatching {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        }.getOrDefault(false)
    }

    private fun isIgnoringBatteryOptimizations(): Boolean {
        // A failure defaults to true, so checkBatteryOptimization reports the app as exempt and
        // requestIgnoreBatteryOptimization skips opening settings.
        return runCatching {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            powerManager.isIgnoringBatteryOptimizations(context.packageName)
        }.getOrDefault(true)
    }

    @PluginMethod
    fun ensureLocationPermission(call: PluginCall) {
        // Notifications are prompted at most once: the flag is written before the request, and
        // stopTracking keeps it even when it clears everything else. Example: on Android 13 with
        // location granted, notifications denied and the flag false, only "notifications" is
        // requested; the next call resolves at once with notificationsGranted false.
        val notifPromptedBefore = prefs().getBoolean(TeacherMapLocationService.KEY_NOTIF_PROMPTED_ONCE, false)
        val needsLocation = !hasFineOrCoarsePermission()
        val needsNotification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !hasNotificationPermission() &&
                !notifPromptedBefore

        // When nothing needs prompting, the call resolves directly with the current states, and no
        // permission callback runs.
        if (!needsLocation && !needsNotification) {
            call.resolve(
                JSObject()
                    .put("granted", true)
                    .put("notificationsGranted", hasNotificationPermission())
                    .put("backgroundGranted", hasBackgroundLocationPermission())
            )
            return
        }

        val aliases = mutableListOf<String>()
        if (needsLocation) aliases.add("location")
        if (needsNotification) {
            prefs().edit().putBoolean(TeacherMapLocationService.KEY_NOTIF_PROMPTED_ONCE, true).apply()
            aliases.add("notifications")
        }

        // The outcome is delivered by locationPermsCallback, not by this method.
        requestPermissionForAliases(aliases.toTypedArray(), call, "locationPermsCallback")
    }

    /**
     * One-shot location read. Returns a fresh cached fix if available,
     * otherwise falls back to the appropriate provider for a current fix with a hard timeout.
     * Always resolves (never rejects).
     */
    @PluginMethod
    fun getCurrentFix(call: PluginCall) {
        // Every path resolves rather than rejects, so the caller branches on granted and reason.
        if (!hasFineOrCoarsePermission()) {
            call.resolve(JSObject().put("granted", false).put("reason", "denied"))
            return
        }

        // Freshness window: a cached fix is acceptable if younger than this many ms.
        val freshnessWindowMs = 15_000L
        val now = System.currentTimeMillis()
        val cached = TeacherMapLocationService.latestFix
        val cachedTs = cached?.optLong("recorded_ms", 0L) ?: 0L
        // A missing or zero recorded_ms makes the age Long.MAX_VALUE, so such a cache is never
        // reused. Example: recorded 10,000 ms ago gives age 10000, which is within the 15,000 ms
        // window, so the cached fix is returned.
        val age = if (cached != null && cachedTs > 0) now - cachedTs else Long.MAX_VALUE

        if (cached != null && age <= freshnessWindowMs) {
            // Missing fields fall back to defaults; a cached fix without accuracy reports 15 m.
            val result = JSObject()
                .put("granted", true)
                .put("lat", cached.optDouble("lat", 0.0))
                .put("lng", cached.optDouble("lng", 0.0))
                .put("accuracy_m", cached.optDouble("accuracy_m", 15.0))
                .put("speed_kmh", cached.optDouble("speed_kmh", 0.0))
            // heading_deg is always present, set to JSON null when the cache has none.
            if (cached.has("heading_deg") && !cached.isNull("heading_deg")) {
                result.put("heading_deg", cached.optDouble("heading_deg"))
            } else {
                result.put("heading_deg", JSONObject.NULL)
            }
            call.resolve(result)
            return
        }

        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Prefer fused provider on Android 12+, then gps, then network.
        val providers = manager.allProviders.toHashSet()
        val provider: String? = when {
            // Fused is tried only on API 31 and later. If its enabled check throws, fused is
            // treated as enabled, whereas a throwing check for gps or network treats that provider
            // as disabled.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && providers.contains(LocationManager.FUSED_PROVIDER) && runCatching { manager.isProviderEnabled(LocationManager.FUSED_PROVIDER) }.getOrDefault(true) -> LocationManager.FUSED_PROVIDER
            providers.contains(LocationManager.GPS_PROVIDER) && runCatching { manager.isProviderEnabled(LocationManager.GPS_PROVIDER) }.getOrDefault(false) -> LocationManager.GPS_PROVIDER
            providers.contains(LocationManager.NETWORK_PROVIDER) && runCatching { manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) }.getOrDefault(false) -> LocationManager.NETWORK_PROVIDER
            else -> null
        }

        // No enabled provider gives reason "unavailable" rather than a rejection.
        if (provider == null) {
            call.resolve(JSObject().put("granted", true).put("reason", "unavailable"))
            return
        }

        // The timeout is clamped to 2–15 s: 30000 becomes 15000, 500 becomes 2000, and an absent
        // value gives 8000.
        val timeoutMs = (call.getInt("timeoutMs") ?: 8000).coerceIn(2000, 15000).toLong()
        val cancellationSignal = CancellationSignal()
        // Whichever of the timeout, the location callback or the catch block wins this
        // compareAndSet is the only one that resolves the call.
        val responded = AtomicBoolean(false)
        val mainHandler = Handler(Looper.getMainLooper())

        // On timeout the pending request is cancelled, and the last known fix from the same
        // provider is used only if its coordinates are finite, not exactly 0,0, and at most 60 s
        // old.
        val timeoutRunnable = Runnable {
            if (responded.compareAndSet(false, true)) {
                runCatching { cancellationSignal.cancel() }
                val lastKnown = runCatching { manager.getLastKnownLocation(provider) }.getOrNull()
                val fallbackOk = lastKnown != null &&
                    !lastKnown.latitude.isInfinite() && !lastKnown.latitude.isNaN() &&
                    !lastKnown.longitude.isInfinite() && !lastKnown.longitude.isNaN() &&
                    !(lastKnown.latitude == 0.0 && lastKnown.longitude == 0.0) &&
                    (System.currentTimeMillis() - lastKnown.time) <= 60_000L

                if (fallbackOk) {
                    // Speed in m/s is multiplied by 3.6 to get km/h (5 m/s gives 18 km/h). A
                    // heading is reported only at 2.8 km/h or more and is normalized into [0,360):
                    // a bearing of -10 gives ((-10 % 360) + 360) % 360 = 350.
                    val speedKmh = if (lastKnown.hasSpeed() && lastKnown.speed >= 0f) lastKnown.speed * 3.6f else 0f
                    val heading = if (lastKnown.hasBearing() && speedKmh >= 2.8f) ((lastKnown.bearing % 360f) + 360f) % 360f else null
                    call.resolve(
                        JSObject()
                            .put("granted", true)
                            .put("lat", lastKnown.latitude)
                            .put("lng", lastKnown.longitude)
                            .put("accuracy_m", if (lastKnown.hasAccuracy()) lastKnown.accuracy.toDouble() else 25.0)
                            .put("speed_kmh", speedKmh.toDouble())
                            .put("heading_deg", heading?.toDouble() ?: JSONObject.NULL)
                    )
                } else {
                    call.resolve(JSObject().put("granted", true).put("reason", "timeout"))
                }
            }
        }
        // The timer is posted before the request, so it also covers a request whose callback never
        // arrives.
        mainHandler.postDelayed(timeoutRunnable, timeoutMs)

        try {
            LocationManagerCompat.getCurrentLocation(
                manager,
                provider,
                cancellationSignal,
                ContextCompat.getMainExecutor(context)
            ) { loc: Location? ->
                if (!responded.compareAndSet(false, true)) return@getCurrentLocation
                // The pending timeout is removed so it does not run after this result.
                mainHandler.removeCallbacks(timeoutRunnable)
                // A null, non-finite or 0,0 fix is reported with reason "timeout", the same as
                // when no usable fallback exists.
                if (loc == null ||
                    loc.latitude.isInfinite() || loc.latitude.isNaN() ||
                    loc.longitude.isInfinite() || loc.longitude.isNaN() ||
                    (loc.latitude == 0.0 && loc.longitude == 0.0)
                ) {
                    call.resolve(JSObject().put("granted", true).put("reason", "timeout"))
                    return@getCurrentLocation
                }
                val speedKmh = if (loc.hasSpeed() && loc.speed >= 0f) loc.speed * 3.6f else 0f
                val heading = if (loc.hasBearing() && speedKmh >= 2.8f) ((loc.bearing % 360f) + 360f) % 360f else null
                // Speed and heading are derived the same way as in the timeout fallback.
                call.resolve(
                    JSObject()
                        .put("granted", true)
                        .put("lat", loc.latitude)
                        .put("lng", loc.longitude)
                        .put("accuracy_m", if (loc.hasAccuracy()) loc.accuracy.toDouble() else 20.0)
                        .put("speed_kmh", speedKmh.toDouble())
                        .put("heading_deg", heading?.toDouble() ?: JSONObject.NULL)
                )
            }
        } catch (e: Throwable) {
            // A synchronous failure of the request is reported as "unavailable", and the timer is
            // cancelled so it cannot resolve the call a second time.
            if (responded.compareAndSet(false, true)) {
                mainHandler.removeCallbacks(timeoutRunnable)
                call.resolve(JSObject().put("granted", true).put("reason", "unavailable"))
            }
        }
    }

    @PermissionCallback
    private fun locationPermsCallback(call: PluginCall) {
        // The direct permission check is the fallback, so a grant of either fine or coarse
        // location makes granted true.
        val locationGranted = getPermissionState("location") == PermissionState.GRANTED || hasFineOrCoarsePermission()
        call.resolve(
            JSObject()
                .put("granted", locationGranted)
                .put("notificationsGranted", hasNotificationPermission())
                .put("backgroundGranted", hasBackgroundLocationPermission())
        )
    }

    @PluginMethod
    fun requestBackgroundPermission(call: PluginCall) {
        // Background location is requested only after foreground location is held; otherwise the
        // call rejects with a user-facing message.
        if (!hasFineOrCoarsePermission()) {
            call.reject("يجب منح صلاحية الموقع الأساسية أولاً قبل تفعيل التتبع بالخلفية")
            return
        }

        if (hasBackgroundLocationPermission()) {
            call.resolve(JSObject().put("granted", true))
            return
        }

        // The outcome is delivered by backgroundPermCallback.
        requestPermissionForAlias("backgroundLocation", call, "backgroundPermCallback")
    }

    @PermissionCallback
    private fun backgroundPermCallback(call: PluginCall) {
        val granted = getPermissionState("backgroundLocation") == PermissionState.GRANTED || hasBackgroundLocationPermission()
        call.resolve(JSObject().put("granted", granted))
    }

    @PluginMethod
    fun checkBatteryOptimization(call: PluginCall) {
        call.resolve(
            JSObject().put("isIgnoring", isIgnoringBatteryOptimizations())
        )
    }

    @PluginMethod
    fun requestIgnoreBatteryOptimization(call: PluginCall) {
        // An app that is already exempt gets launched false and no settings screen.
        if (isIgnoringBatteryOptimizations()) {
            call.resolve(JSObject().put("launched", false).put("isIgnoring", true))
            return
        }

        // The package URI targets this app's own exemption request, and NEW_TASK allows the
        // activity to start from a non-activity context.
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.parse("package:${context.packageName}")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        try {
            context.startActivity(intent)
            // launched true means only that the screen opened; the user's choice has to be read
            // later through checkBatteryOptimization.
            call.resolve(JSObject().put("launched", true).put("isIgnoring", false))
        } catch (error: Throwable) {
            call.reject("تعذّر فتح إعدادات استثناء البطارية على هذا الجهاز")
        }
    }

    @PluginMethod
    fun startTracking(call: PluginCall) {
        if (!hasFineOrCoarsePermission()) {
            call.reject("يرجى السماح بصلاحية الموقع أولاً لتشغيل تتبع خط السير دون إنترنت")
            return
        }

        // Ids are trimmed, and a null value becomes an empty string, so both missing and blank ids
        // reject.
        val companyId = call.getString("companyId")?.trim().orEmpty()
        val driverId = call.getString("driverId")?.trim().orEmpty()
        if (companyId.isBlank() || driverId.isBlank()) {
            call.reject("معرف الشركة أو المندوب مطلوب قبل بدء تتبع الموقع")
            return
        }

        // The defaults are 25 m moving distance, 15 s moving interval, 120 s idle interval and 50
        // m maximum accuracy; the values are not range-checked here.
        val movingDistanceMeters = call.getDouble("movingDistanceMeters")?.toFloat() ?: TeacherMapLocationService.DEFAULT_MOVING_DISTANCE_M
        val movingIntervalMs = call.getInt("movingIntervalMs")?.toLong() ?: TeacherMapLocationService.DEFAULT_MOVING_INTERVAL_MS
        val idleIntervalMs = call.getInt("idleIntervalMs")?.toLong() ?: TeacherMapLocationService.DEFAULT_IDLE_INTERVAL_MS
        val maxAccuracyMeters = call.getDouble("maxAccuracyMeters")?.toFloat() ?: TeacherMapLocationService.DEFAULT_MAX_ACCURACY_M
        val syncEndpointUrl = call.getString("syncEndpointUrl")
        val authBearerToken = call.getString("authBearerToken")
        val apiKey = call.getString("apiKey")

        // Optional values are written only when supplied, so a token or URL from an earlier start
        // is kept if this call omits it.
        prefs().edit().apply {
            putString(TeacherMapLocationService.EXTRA_COMPANY_ID, companyId)
            putString(TeacherMapLocationService.EXTRA_DRIVER_ID, driverId)
            putFloat(TeacherMapLocationService.EXTRA_MOVING_DISTANCE_M, movingDistanceMeters)
            putLong(TeacherMapLocationService.EXTRA_MOVING_INTERVAL_MS, movingIntervalMs)
            putLong(TeacherMapLocationService.EXTRA_IDLE_INTERVAL_MS, idleIntervalMs)
            putFloat(TeacherMapLocationService.EXTRA_MAX_ACCURACY_M, maxAccuracyMeters)
            if (syncEndpointUrl != null) putString(TeacherMapLocationService.EXTRA_SYNC_ENDPOINT_URL, syncEndpointUrl)
            if (authBearerToken != null) {
                putString(TeacherMapLocationService.EXTRA_AUTH_BEARER, authBearerToken)
            }
            if (apiKey != null) {
                putString(TeacherMapLocationService.EXTRA_API_KEY, apiKey)
            }
        }.apply()

        // The same settings are also sent as intent extras, tagged with the start action.
        val intent = Intent(context, TeacherMapLocationService::class.java).apply {
            action = TeacherMapLocationService.ACTION_START
            putExtra(TeacherMapLocationService.EXTRA_COMPANY_ID, companyId)
            putExtra(TeacherMapLocationService.EXTRA_DRIVER_ID, driverId)
            putExtra(TeacherMapLocationService.EXTRA_MOVING_DISTANCE_M, movingDistanceMeters)
            putExtra(TeacherMapLocationService.EXTRA_MOVING_INTERVAL_MS, movingIntervalMs)
            putExtra(TeacherMapLocationService.EXTRA_IDLE_INTERVAL_MS, idleIntervalMs)
            putExtra(TeacherMapLocationService.EXTRA_MAX_ACCURACY_M, maxAccuracyMeters)
            if (syncEndpointUrl != null) putExtra(TeacherMapLocationService.EXTRA_SYNC_ENDPOINT_URL, syncEndpointUrl)
            if (authBearerToken != null) putExtra(TeacherMapLocationService.EXTRA_AUTH_BEARER, authBearerToken)
            if (apiKey != null) putExtra(TeacherMapLocationService.EXTRA_API_KEY, apiKey)
        }

        try {
            ContextCompat.startForegroundService(context, intent)
            // started reports only that the foreground-service start was accepted; isGpsEnabled
            // lets the UI warn when GPS is switched off.
            call.resolve(
                JSObject()
                    .put("started", true)
                    .put("isGpsEnabled", isGpsProviderEnabled())
            )
        } catch (error: Throwable) {
            call.reject("تعذّر تشغيل خدمة تتبع الموقع: ${error.localizedMessage ?: "unknown"}")
        }
    }

    @PluginMethod
    fun updateAuthToken(call: PluginCall) {
        // A missing token is stored and passed to the running service as an empty string.
        val token = call.getString("authBearerToken")?.trim().orEmpty()
        prefs().edit().putString(TeacherMapLocationService.EXTRA_AUTH_BEARER, token).apply()
        TeacherMapLocationService.updateLiveAuthToken(token)
        call.resolve(
            JSObject()
                .put("updated", true)
                .put("isTracking", TeacherMapLocationService.isRunning)
        )
    }

    @PluginMethod
    fun stopTracking(call: PluginCall) {
        // clearCredentials defaults to true when absent.
        val clearCredentials = call.getBoolean("clearCredentials", true) ?: true
        if (clearCredentials) {
            // Every stored key except the notification-prompt flag is removed, and the breadcrumb
            // queue is cleared too. Store errors are ignored.
            prefs().edit().apply {
                prefs().all.keys
                    .filter { it != TeacherMapLocationService.KEY_NOTIF_PROMPTED_ONCE }
                    .forEach { remove(it) }
                apply()
            }
            runCatching { store.clearAll() }
        } else {
            // With clearCredentials false, only the token is dropped, so the ids and tracking
            // settings stay available to getStatus and the queue methods.
            prefs().edit().remove(TeacherMapLocationService.EXTRA_AUTH_BEARER).apply()
        }
        // The service's live token is cleared and a stop is requested before stopService is called
        // as a further step; stopService failures are ignored.
        TeacherMapLocationService.updateLiveAuthToken("")
        TeacherMapLocationService.requestStopActiveService()
        runCatching {
            context.stopService(Intent(context, TeacherMapLocationService::class.java))
        }

        call.resolve(JSObject().put("stopped", true).put("clearedCredentials", clearCredentials))
    }

    @PluginMethod
    fun getStatus(call: PluginCall) {
        // Blank stored ids become null before they are passed to countUnsynced.
        val companyId = prefs().getString(TeacherMapLocationService.EXTRA_COMPANY_ID, null)?.ifBlank { null }
        val driverId = prefs().getString(TeacherMapLocationService.EXTRA_DRIVER_ID, null)?.ifBlank { null }

        call.resolve(
            JSObject()
                .put("isTracking", TeacherMapLocationService.isRunning)
                .put("isGpsEnabled", isGpsProviderEnabled())
                .put("hasLocationPermission", hasFineOrCoarsePermission())
                .put("hasBackgroundPermission", hasBackgroundLocationPermission())
                .put("isIgnoringBatteryOptimizations", isIgnoringBatteryOptimizations())
                .put("unsyncedCount", store.countUnsynced(companyId, driverId))
                .put("lastFix", TeacherMapLocationService.latestFix ?: JSONObject.NULL)
        )
    }

    @PluginMethod
    fun getUnsyncedBreadcrumbs(call: PluginCall) {
        // The limit is clamped to 1–200: 0 becomes 1, 500 becomes 200, and an absent value gives
        // 50.
        val limit = (call.getInt("limit") ?: 50).coerceIn(1, 200)
        // Ids passed in the call take precedence over the stored ones; blank ids become null.
        val companyId = (call.getString("companyId") ?: prefs().getString(TeacherMapLocationService.EXTRA_COMPANY_ID, null))?.ifBlank { null }
        val driverId = (call.getString("driverId") ?: prefs().getString(TeacherMapLocationService.EXTRA_DRIVER_ID, null))?.ifBlank { null }
        val batch = store.getUnsynced(limit, companyId, driverId)
        val points = JSArray()
        batch.forEach { points.put(it.toJSObject()) }

        call.resolve(
            JSObject()
                .put("breadcrumbs", points)
                .put("totalUnsynced", store.countUnsynced(companyId, driverId))
        )
    }

    @PluginMethod
    fun markBreadcrumbsSynced(call: PluginCall) {
        // A missing array is treated as empty, and blank entries are skipped before markSynced.
        val input = call.getArray("ids") ?: JSArray()
        val ids = mutableListOf<String>()
        for (i in 0 until input.length()) {
            val id = input.optString(i, "")
            if (id.isNotBlank()) ids.add(id)
        }

        val updated = store.markSynced(ids)
        // remainingUnsynced is counted for the stored company and driver, not for the ids just
        // marked.
        val companyId = prefs().getString(TeacherMapLocationService.EXTRA_COMPANY_ID, null)?.ifBlank { null }
        val driverId = prefs().getString(TeacherMapLocationService.EXTRA_DRIVER_ID, null)?.ifBlank { null }
        call.resolve(
            JSObject()
                .put("markedCount", updated)
                .put("remainingUnsynced", store.countUnsynced(companyId, driverId))
        )
    }

    @PluginMethod
    fun flushNow(call: PluginCall) {
        // A flush is requested only while the service is running. The count is read right away, so
        // it may not yet reflect that flush.
        if (TeacherMapLocationService.isRunning) {
            TeacherMapLocationService.requestFlushActiveService()
        }

        val companyId = prefs().getString(TeacherMapLocationService.EXTRA_COMPANY_ID, null)?.ifBlank { null }
        val driverId = prefs().getString(TeacherMapLocationService.EXTRA_DRIVER_ID, null)?.ifBlank { null }
        call.resolve(JSObject().put("queuedUnsynced", store.countUnsynced(companyId, driverId)))
    }

    @PluginMethod
    fun clearSyncedBreadcrumbs(call: PluginCall) {
        // The number of rows removed by the store is returned as "deleted".
        val deleted = store.clearSynced()
        call.resolve(JSObject().put("deleted", deleted))
    }
}
