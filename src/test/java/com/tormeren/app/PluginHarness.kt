/*
 * Base for plugin tests: a fresh MainActivity is built before each test. call hands a recording
 * Answer to the Capacitor bridge and then pumps the main looper until an answer or error arrives.
 * answerPrompt completes an open permission request by sending grant results back to the activity.
 */
package com.tormeren.app

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/** Starts MainActivity as Android does and calls its plugins through Capacitor's bridge. */
@RunWith(RobolectricTestRunner::class)
abstract class PluginHarness {
    lateinit var activity: MainActivity
    val app get() = activity.application

    @Before
    fun startActivity() {
        // Set before the activity is built, so a WebView package is already reported while it sets
        // up.
        ShadowWebView.setCurrentWebViewPackage(
            PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0.6099.0" }
        )
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** A call as the web page makes it; keeps what the plugin answers. */
    class Answer(plugin: String, method: String, options: JSObject) :
        PluginCall(null, plugin, "t" + ids.incrementAndGet(), method, options) {
        /**
         * Every resolve appends here; answer reads the first entry and throws if none arrived, so
         * wait for done first. reject keeps only the message.
         */
        val results = CopyOnWriteArrayList<JSObject>()
        @Volatile var error: String? = null
        val answer: JSObject get() = results.first()
        val done get() = results.isNotEmpty() || error != null
        override fun resolve(data: JSObject) { results.add(data) }
        override fun resolve() = resolve(JSObject())
        override fun reject(msg: String?, code: String?, ex: Exception?, data: JSObject?) { error = msg }
    }

    fun call(plugin: String, method: String, options: String = "{}", wait: Boolean = true): Answer {
        val answer = Answer(plugin, method, JSObject(options))
        activity.bridge.callPluginMethod(plugin, method, answer)
        // With wait = false the call returns at once, for calls that finish only after
        // answerPrompt or a delivered fix. After a timeout, the Answer comes back unfinished.
        if (wait) pump { answer.done }
        return answer
    }

    /** Runs the main looper, its clock in step with real time, until done or the timeout. */
    fun pump(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        // The condition is checked before any time passes, and the final idle always runs due
        // tasks, so pending work is flushed even when the condition already holds.
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The user's answer to the open permission prompt: grants [granted], denies the rest. */
    fun answerPrompt(vararg granted: String) {
        // Waits up to 15 s for a request. Only the named permissions are granted, and each
        // requested permission then reports its current state, so one granted earlier still reads
        // as granted.
        pump { shadowOf(activity).lastRequestedPermission != null }
        val asked = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(*granted)
        val results = asked.requestedPermissions.map { app.checkSelfPermission(it) }.toIntArray()
        val answer = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
        // The results reach the activity's non-public dispatchRequestPermissionsResult by
        // reflection, with the request's own code.
        ReflectionHelpers.callInstanceMethod<Any>(
            activity, "dispatchRequestPermissionsResult",
            from(Int::class.javaPrimitiveType, asked.requestCode), from(Intent::class.java, answer)
        )
    }

    companion object {
        /**
         * Shared by every Answer in the JVM, so each call gets its own callback id: t1, t2 and so
         * on.
         */
        val ids = AtomicInteger()
    }
}
