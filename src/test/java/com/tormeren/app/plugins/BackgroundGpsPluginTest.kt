/*
 * Exercises the BackgroundGps plugin, its TeacherMapLocationService and the
 * OfflineGpsBreadcrumbStore queue through PluginHarness. Each test starts from cleared static
 * service state, an open store and an unvalidated network. track starts the service from the
 * intent the plugin sends, fix feeds locations through the shadow LocationManager, and
 * assertQueued waits for the store to settle. Upload tests post to a local HTTPS server, built
 * once per JVM in the companion object, whose /answer/ paths reply with the status code they name.
 */
package com.tormeren.app.plugins

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import com.tormeren.app.PluginHarness
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import stubs.SyncServerStandIn

class BackgroundGpsPluginTest : PluginHarness() {
    /**
     * These getters fetch the service or preferences again on each use, from the current test's
     * activity.
     */
    private val locations get() = app.getSystemService(LocationManager::class.java)
    private val connectivity get() = app.getSystemService(ConnectivityManager::class.java)
    private val prefs get() = app.getSharedPreferences(TeacherMapLocationService.PREFS_NAME, Context.MODE_PRIVATE)
    private lateinit var store: OfflineGpsBreadcrumbStore
    /**
     * track sets this, and it is destroyed before being replaced and after each test, so at most
     * one service instance is alive.
     */
    private var service: ServiceController<TeacherMapLocationService>? = null

    @Before
    fun freshServiceState() {
        // The service keeps latestFix, activeService and isRunning in static fields, which can
        // outlive a test. Clearing them keeps an earlier test's fix or service from answering
        // here.
        for (field in listOf("latestFix", "activeService")) {
            ReflectionHelpers.setStaticField(TeacherMapLocationService::class.java, field, null)
        }
        ReflectionHelpers.setStaticField(TeacherMapLocationService::class.java, "isRunning", false)
        store = OfflineGpsBreadcrumbStore(app)
        // Every test starts with an unvalidated network, so nothing uploads until the test turns
        // it on.
        network(validated = false)
    }

    @After
    fun stopService() {
        service?.destroy()
        store.close()
    }

    private fun gps(method: String, options: String = "{}", wait: Boolean = true) = call("BackgroundGps", method, options, wait)

    /** The default network is up; only a validated one counts as online. Set without callbacks. */
    private fun network(validated: Boolean) {
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NET_CAPABILITY_INTERNET)
        if (validated) shadowOf(caps).addCapability(NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
    }

    /** startTracking, then the service Android would create from the intent the plugin sent. */
    private fun track(options: String = IDS, permission: String = ACCESS_FINE_LOCATION) {
        shadowOf(app).grantPermissions(permission)
        assertNull(gps("startTracking", options).error)
        service?.destroy()
        // The plugin only sends a start intent, so the controller is built from that intent,
        // created and given one start command. An earlier service is destroyed first, so two never
        // track at once.
        service = Robolectric.buildService(TeacherMapLocationService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
    }

    private fun fix(lat: Double, lng: Double = 4.0, accuracy: Float = 5f, speed: Float = 10f, provider: String = GPS_PROVIDER, ageMs: Long = 0, via: String = GPS_PROVIDER) {
        // Advances the looper clock 2.5 s before each fix, so consecutive fixes are 2.5 s apart,
        // and idles after delivery so the listeners run before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        // provider is the name stored in the fix, and via is the provider it is delivered through.
        // ageMs backdates the wall-clock time to make the fix stale.
        val location = Location(provider).also {
            it.latitude = lat
            it.longitude = lng
            it.accuracy = accuracy
            it.speed = speed
            it.time = System.currentTimeMillis() - ageMs
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(locations).simulateLocation(via, location)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits until the queue holds [count] unsynced points (or a short settle time) and checks it. */
    private fun assertQueued(count: Int) {
        // Waits up to 3 s for the count, then 200 ms more, so an extra insert that arrives late
        // still fails the check.
        pump(3000) { store.countUnsynced() == count }
        pump(200) { false }
        assertEquals(count, store.countUnsynced())
    }

    private fun point(id: String, recordedMs: Long = System.currentTimeMillis(), driver: String = "d1", synced: Boolean = false) =
        OfflineGpsBreadcrumb(id, "c1", driver, 52.0, 4.0, 5f, 0f, null, null, GPS_PROVIDER, "", recordedMs, synced)

    /**
     * Timestamps rise with the index, so q1 is the oldest: queue(3) adds q1, q2 and q3 at now+1,
     * now+2 and now+3 ms.
     */
    private fun queue(count: Int) = (1..count).forEach { store.insert(point("q$it", System.currentTimeMillis() + it)) }

    @Test
    fun trackingQueuesFixesOfflineAndFlushNowUploadsThem() {
        // The padded companyId reaches the server trimmed, and the token is the same string the
        // server was built with.
        track("""{"companyId":" c1 ","driverId":"d1","syncEndpointUrl":"$SYNC","authBearerToken":"s3cret"}""")
        fix(52.0)
        // From 52.0 to 52.0004 degrees of latitude is about 44 m, and both fixes are queued.
        fix(52.0004)
        assertQueued(2)
        val queued = gps("getUnsyncedBreadcrumbs").answer
        assertEquals(2, queued.getInt("totalUnsynced"))
        val ids = (0 until 2).map { queued.getJSONArray("breadcrumbs").getJSONObject(it).getString("id") }
        val status = gps("getStatus").answer
        assertTrue(status.getBoolean("isTracking"))
        assertEquals(2, status.getInt("unsyncedCount"))
        assertEquals(52.0004, status.getJSONObject("lastFix").getDouble("lat"), 1e-9)

        network(validated = true)
        // The count is read while the flush may already be running on the service's IO thread.
        assertTrue(gps("flushNow").answer.getInt("queuedUnsynced") in 0..2)
        assertQueued(0)
        assertTrue(standIn.points.keys.containsAll(ids))
        assertEquals("c1", standIn.points[ids[0]]!!.getString("company_id"))
        // Uploaded points stay in the store as synced until cleared, so both are deleted here.
        assertEquals(2, gps("clearSyncedBreadcrumbs").answer.getInt("deleted"))
    }

    @Test
    fun startTrackingNeedsLocationPermissionAndBothIds() {
        // The permission check comes before the id check, and a blank driverId counts as missing;
        // neither failure sends a start intent.
        assertEquals("يرجى السماح بصلاحية الموقع أولاً لتشغيل تتبع خط السير دون إنترنت", gps("startTracking", IDS).error)
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        assertEquals("معرف الشركة أو المندوب مطلوب قبل بدء تتبع الموقع", gps("startTracking", """{"companyId":"c1","driverId":"  "}""").error)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun saveRuleKeepsFirstFarAndAccurateFixesAndDropsBadOnes() {
        // Trace: 52.0 is queued as the first fix even though it comes from the network provider.
        // 52.0001, about 11 m on after 2.5 s, is dropped, and 52.0004, about 44 m from the saved
        // point, is queued. 52.0008 at 80 m accuracy is not queued but still becomes latestFix.
        track()
        fix(52.0, provider = LocationManager.NETWORK_PROVIDER)
        fix(52.0001)
        fix(52.0004)
        fix(52.0008, accuracy = 80f)
        assertEquals(52.0008, TeacherMapLocationService.latestFix!!.getDouble("lat"), 1e-9)
        // A fix 100 s old, one at 0,0 and a network fix after GPS fixes all leave latestFix at
        // 52.0008 and add nothing to the queue.
        fix(52.0012, ageMs = 100_000)
        fix(0.0, 0.0)
        fix(52.0016, provider = LocationManager.NETWORK_PROVIDER)
        assertEquals(52.0008, TeacherMapLocationService.latestFix!!.getDouble("lat"), 1e-9)
        assertQueued(2)
        assertEquals(listOf(52.0, 52.0004), store.getUnsynced().map { it.lat })
    }

    @Test
    @Config(instrumentedPackages = ["com.tormeren.app.plugins"])
    fun saveRuleWaitsTheMovingOrIdleIntervalForNearbyFixes() {
        // Trace: 52.0 is saved, and 52.00003, about 3 m on and 2.5 s later, is not. 52.00006
        // arrives about 18 s after the save and is kept. With speed 0, 52.00012 about 105 s after
        // the last save is still dropped, while 52.00015 about 127.5 s after it is saved. The idle
        // interval therefore lies between those two times.
        track()
        fix(52.0)
        fix(52.00003)
        assertQueued(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13))
        fix(52.00006)
        assertQueued(2)
        fix(52.00009, speed = 0f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100))
        fix(52.00012, speed = 0f)
        assertQueued(2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        fix(52.00015, speed = 0f)
        assertQueued(3)
    }

    @Test
    fun uploadMarksDeletesOrKeepsBatchesByTheServersAnswer() {
        network(validated = true)
        // Each round queues 60 points for /answer/<status>. A 401 keeps all 60 after one request.
        // A 403 leaves 10 after one request, so that request took 50 points. A 400 or 422 leaves
        // none after two requests.
        for ((answer, left) in listOf(401 to 60, 403 to 10, 400 to 0, 422 to 0)) {
            store.clearAll()
            queue(60)
            hits.set(0)
            track("""{"companyId":"c1","driverId":"d1","syncEndpointUrl":"https://localhost:${standIn.port()}/answer/$answer","authBearerToken":"s3cret"}""")
            // Expects two hits only when the queue empties, one otherwise; each round's track
            // replaces the previous service.
            pump(5000) { hits.get() == (if (left == 0) 2 else 1) && store.countUnsynced() == left }
            assertEquals("answer $answer", left, store.countUnsynced())
        }
        // Offline, flushNow makes no request, and the three points stay queued.
        network(validated = false)
        hits.set(0)
        queue(3)
        gps("flushNow")
        pump(500) { false }
        assertEquals(0, hits.get())
        assertEquals(3, store.countUnsynced())
    }

    @Test
    fun updateAuthTokenStartsTheUploadThatHadNoToken() {
        network(validated = true)
        // No token at first: although online, the fix stays queued until updateAuthToken supplies
        // one, which is trimmed before it is stored.
        track("""{"companyId":"c1","driverId":"d1","syncEndpointUrl":"$SYNC"}""")
        fix(52.0)
        assertQueued(1)
        val answer = gps("updateAuthToken", """{"authBearerToken":" s3cret "}""").answer
        assertTrue(answer.getBoolean("isTracking"))
        assertQueued(0)
        assertEquals("s3cret", prefs.getString("authBearerToken", null))

        // A token refreshed on the service alone outlives the reload from prefs that a flush
        // request makes.
        network(validated = false)
        track("""{"companyId":"c1","driverId":"d1","syncEndpointUrl":"$SYNC","authBearerToken":"old"}""")
        fix(52.01)
        assertQueued(1)
        TeacherMapLocationService.updateLiveAuthToken("s3cret")
        network(validated = true)
        // Called directly with the flush action, as Android would deliver a flush request to the
        // running service.
        service!!.get().onStartCommand(Intent(TeacherMapLocationService.ACTION_FLUSH), 0, 2)
        assertQueued(0)
    }

    @Test
    @Config(shadows = [FineGpsLocationManager::class])
    fun coarseOnlyTrackingFallsBackToTheNetworkProvider() {
        // Under FineGpsLocationManager, asking for GPS updates with only coarse permission throws.
        // A fix delivered via the network provider is still queued.
        track(permission = ACCESS_COARSE_LOCATION)
        fix(52.0, provider = NETWORK_PROVIDER, via = NETWORK_PROVIDER)
        assertQueued(1)
    }

    @Test
    fun stopTrackingKeepsIdsOrClearsEverythingButThePromptFlag() {
        // Adds a token to the IDS options.
        track(IDS.replace("}", ""","authBearerToken":"s3cret"}"""))
        prefs.edit().putBoolean("notif_prompted_once", true).commit()
        queue(1)
        // clearCredentials false keeps driverId and the queue but still drops the token; the
        // service stops running, and a stop intent is sent.
        val kept = gps("stopTracking", """{"clearCredentials":false}""").answer
        assertFalse(kept.getBoolean("clearedCredentials"))
        assertFalse(TeacherMapLocationService.isRunning)
        assertNotNull(shadowOf(app).nextStoppedService)
        assertEquals("d1", prefs.getString("driverId", null))
        assertNull(prefs.getString("authBearerToken", null))
        assertEquals(1, store.countUnsynced())

        track()
        // Without options, stopTracking clears credentials, removing every preference except
        // notif_prompted_once and every queued point.
        assertTrue(gps("stopTracking").answer.getBoolean("clearedCredentials"))
        assertEquals(setOf("notif_prompted_once"), prefs.all.keys)
        assertEquals(0, store.countUnsynced())
    }

    @Test
    fun ensureLocationPermissionPromptsOnceForNotifications() {
        // Not waited on, because the call finishes only once the prompt is answered. Only fine
        // location is granted, so notificationsGranted is false. The second call answers without a
        // new prompt, as the unchanged request object shows.
        val asked = gps("ensureLocationPermission", wait = false)
        answerPrompt(ACCESS_FINE_LOCATION)
        pump { asked.done }
        assertTrue(asked.answer.getBoolean("granted"))
        assertFalse(asked.answer.getBoolean("notificationsGranted"))
        val prompt = shadowOf(activity).lastRequestedPermission
        assertTrue(gps("ensureLocationPermission").answer.getBoolean("granted"))
        assertSame(prompt, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun requestBackgroundPermissionNeedsForegroundLocationFirst() {
        // The first call fails with this exact message because fine location is not yet granted.
        assertEquals("يجب منح صلاحية الموقع الأساسية أولاً قبل تفعيل التتبع بالخلفية", gps("requestBackgroundPermission").error)
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val asked = gps("requestBackgroundPermission", wait = false)
        answerPrompt(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        pump { asked.done }
        assertTrue(asked.answer.getBoolean("granted"))
    }

    @Test
    fun batteryOptimizationIsCheckedAndItsSettingsOpenedUntilIgnored() {
        // The settings screen opens with the package URI while optimisation is on.
        assertFalse(gps("checkBatteryOptimization").answer.getBoolean("isIgnoring"))
        assertTrue(gps("requestIgnoreBatteryOptimization").answer.getBoolean("launched"))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, opened.action)
        assertEquals("package:" + app.packageName, opened.dataString)
        // Once the package ignores optimisations, the check flips and no settings screen is
        // launched.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertTrue(gps("checkBatteryOptimization").answer.getBoolean("isIgnoring"))
        assertFalse(gps("requestIgnoreBatteryOptimization").answer.getBoolean("launched"))
    }

    @Test
    fun getCurrentFixAnswersDeniedCachedFreshOrUnavailable() {
        // Without permission, the answer carries reason denied rather than an error.
        assertEquals("denied", gps("getCurrentFix").answer.getString("reason"))
        track()
        fix(52.0)
        assertEquals(52.0, gps("getCurrentFix").answer.getDouble("lat"), 1e-9)

        // With the cached fix cleared, getCurrentFix waits for a new one. 5 m/s comes back as 18
        // km/h, since 5 × 3.6 = 18.
        ReflectionHelpers.setStaticField(TeacherMapLocationService::class.java, "latestFix", null)
        val fresh = gps("getCurrentFix", wait = false)
        fix(52.1, speed = 5f)
        pump { fresh.done }
        assertEquals(52.1, fresh.answer.getDouble("lat"), 1e-9)
        assertEquals(18.0, fresh.answer.getDouble("speed_kmh"), 1e-6)

        ReflectionHelpers.setStaticField(TeacherMapLocationService::class.java, "latestFix", null)
        // With no cached fix and location turned off, the reason is unavailable.
        shadowOf(locations).setLocationEnabled(false)
        assertEquals("unavailable", gps("getCurrentFix").answer.getString("reason"))
    }

    @Test
    fun queueIsReadByIdsAndLimitMarkedAndCleared() {
        // Stores 201 points for driver d1 plus one for d2. A limit of 0 still returns the single
        // d2 point. A limit of 500 returns 200 points, oldest first. A blank companyId still
        // matches the c1 rows, and totalUnsynced counts all 201 of d1.
        queue(201)
        store.insert(point("other", driver = "d2"))
        assertEquals(1, gps("getUnsyncedBreadcrumbs", """{"limit":0,"companyId":"c1","driverId":"d2"}""").answer.getJSONArray("breadcrumbs").length())
        val page = gps("getUnsyncedBreadcrumbs", """{"limit":500,"companyId":" ","driverId":"d1"}""").answer
        assertEquals(200, page.getJSONArray("breadcrumbs").length())
        assertEquals("q1", page.getJSONArray("breadcrumbs").getJSONObject(0).getString("id"))
        assertEquals(201, page.getInt("totalUnsynced"))
        // Only q1 and other exist, so the blank and unknown ids are skipped: 2 are marked, 200 of
        // the 202 remain, and clearSynced deletes those 2.
        val marked = gps("markBreadcrumbsSynced", """{"ids":["q1","","missing","other"]}""").answer
        assertEquals(2, marked.getInt("markedCount"))
        assertEquals(200, marked.getInt("remainingUnsynced"))
        assertEquals(2, gps("clearSyncedBreadcrumbs").answer.getInt("deleted"))
    }

    @Test
    fun storeCapsRowsSyncedFirstAndPurgesOldSyncedPoints() {
        // Writes 9,998 unsynced rows, old1 to old9998, with recorded_ms 1 to 9,998 directly
        // through SQL.
        store.writableDatabase.execSQL(
            "WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 9998) " +
                "INSERT INTO gps_breadcrumbs (id, company_id, driver_id, lat, lng, accuracy_m, speed_kmh, provider, recorded_at, recorded_ms) " +
                "SELECT 'old' || i, 'c1', 'd1', 52, 4, 5, 0, 'gps', '', i FROM n"
        )
        store.insert(point("synced", synced = true))
        store.insert(point("new1"))
        store.insert(point("new2"))
        // 9,998 rows plus new1 and new2 make 10,000 unsynced. Inserting new3 keeps that count, and
        // old2 becoming the oldest shows old1 was removed.
        assertEquals(10_000, store.countUnsynced())
        store.insert(point("new3"))
        assertEquals(10_000, store.countUnsynced())
        assertEquals("old2", store.getUnsynced(1).single().id)

        // old2 has recorded_ms 2 and new3 the current time; both are marked, yet clearSynced
        // reports one deletion.
        assertEquals(2, store.markSynced(listOf("old2", "new3")))
        assertEquals(1, store.clearSynced())
    }

    @Test
    fun versionOneQueueIsUpgradedWithoutZeroHeadingsAtLowSpeed() {
        // The store is closed so the file can be recreated by hand with the version 1 table.
        store.close()
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("teachermap_gps_offline.db").apply { parentFile!!.mkdirs() }, null).use { db ->
            db.execSQL(
                "CREATE TABLE gps_breadcrumbs (id TEXT PRIMARY KEY, company_id TEXT NOT NULL, driver_id TEXT NOT NULL, " +
                    "lat REAL NOT NULL, lng REAL NOT NULL, accuracy_m REAL NOT NULL, speed_kmh REAL NOT NULL, heading_deg REAL, " +
                    "battery_pct INTEGER, provider TEXT NOT NULL, recorded_at TEXT NOT NULL, recorded_ms INTEGER NOT NULL, synced INTEGER NOT NULL DEFAULT 0)"
            )
            // Both rows store heading 0: the slow one at speed 1.5 and the fast one at 3.0.
            db.execSQL("INSERT INTO gps_breadcrumbs VALUES ('slow', 'c1', 'd1', 52, 4, 5, 1.5, 0, 80, 'gps', '', 1, 0)")
            db.execSQL("INSERT INTO gps_breadcrumbs VALUES ('fast', 'c1', 'd1', 52, 4, 5, 3.0, 0, 80, 'gps', '', 2, 0)")
            db.version = 1
        }
        // Opening the store upgrades the version 1 file. The slow row's heading then reads as
        // null, and the fast row keeps 0.
        store = OfflineGpsBreadcrumbStore(app)
        assertEquals(listOf(null, 0f), store.getUnsynced().map { it.headingDeg })
    }

    companion object {
        const val IDS = """{"companyId":"c1","driverId":"d1"}"""
        val hits = AtomicInteger()
        /**
         * Built once per JVM on first use. Its keys back the default SSL socket factory of every
         * HttpsURLConnection, so the app's uploads to localhost accept the server's certificate.
         */
        val standIn by lazy {
            SyncServerStandIn("s3cret", 0, Files.createTempDirectory("sync")).also { server ->
                val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(server.keys) }
                HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
                // Reads the request, counts it in hits and replies with the status in the last
                // path segment and no body; for example, /answer/403 answers 403.
                server.server.createContext("/answer/") { exchange ->
                    exchange.requestBody.readAllBytes()
                    hits.incrementAndGet()
                    exchange.sendResponseHeaders(exchange.requestURI.path.substringAfterLast('/').toInt(), -1)
                    exchange.close()
                }
            }
        }
        /**
         * The /rpc/sync path on the same server, where tests expect uploaded points to arrive.
         */
        val SYNC get() = "https://localhost:${standIn.port()}/rpc/sync"
    }
}

/** Refuses GPS updates without fine location permission, as Android does below API 31. */
@Implements(LocationManager::class)
class FineGpsLocationManager : ShadowLocationManager() {
    @Implementation
    override fun requestLocationUpdates(provider: String, minTimeMs: Long, minDistanceM: Float, listener: LocationListener, looper: Looper?) {
        // Only this five-argument requestLocationUpdates overload is checked; other providers, and
        // GPS with fine permission, pass through to the normal shadow.
        if (provider == GPS_PROVIDER && RuntimeEnvironment.getApplication().checkSelfPermission(ACCESS_FINE_LOCATION) != PERMISSION_GRANTED) {
            throw SecurityException("gps provider needs ACCESS_FINE_LOCATION")
        }
        super.requestLocationUpdates(provider, minTimeMs, minDistanceM, listener, looper)
    }
}
