/*
 * Drives MainActivity inside Robolectric from a plain-text script of calls and prints, as JSON
 * lines on standard output, what the app sends back. main stores the script path in the calls
 * property and runs the single run test. run sets up storage and network shadows, registers five
 * event listeners, then reads the script line by line. Plugin.method lines are posted to
 * Capacitor's MessageHandler, and other lines change the emulated device through host. Every wait
 * goes through pumpUntil, which advances the main looper, drains captured scripts, reports
 * permission prompts and drives started or stopped services.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ValueCallback;
import com.getcapacitor.MessageHandler;
import com.tormeren.app.MainActivity;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The start: runs MainActivity under Robolectric and plays the web page and the host from a calls
 * file (see the README). It holds none of the app's logic.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.WebPage.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        // run reads the path back from this property because JUnitCore builds the test instance
        // itself and passes it no arguments. The exit code is 0 only when the test finishes
        // without a failure, and a wait that times out does not fail it, since pumpUntil just
        // returns.
        System.setProperty("calls", args[0]);
        System.exit(new JUnitCore().run(Start.class).wasSuccessful() ? 0 : 1);
    }

    /** What the app hands to the web page: each window.Capacitor.fromNative(...) script. */
    @Implements(android.webkit.WebView.class)
    public static class WebPage extends ShadowWebView {
        /**
         * A concurrent queue, so scripts may be added off the main thread while pumpUntil polls
         * them. It is static because Robolectric creates the shadow instance, so the test reaches
         * the scripts through the class.
         */
        static final ConcurrentLinkedQueue<String> scripts = new ConcurrentLinkedQueue<>();

        /**
         * Replaces WebView.evaluateJavascript: the script is only queued, and the callback is
         * never invoked.
         */
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
        }
    }

    /**
     * run registers each name as a listener with the name itself as the callbackId.
     * downloadProgress goes to OfflineMapStorage and the rest go to BackgroundGps. Because these
     * ids are not numeric, pumpUntil prints their messages as events rather than as call answers.
     */
    static final String[] EVENTS = {"gpsFix", "breadcrumbRecorded", "connectivityChanged", "trackingStateChanged", "downloadProgress"};
    Application app;
    MainActivity activity;
    MessageHandler handler;
    Network network;
    /**
     * Numeric callback ids of script calls still without an answer; run adds each one after
     * posting, and pumpUntil removes it when a message with that id arrives.
     */
    final Set<String> pending = new HashSet<>();
    /**
     * Controllers of started services, keyed by class name, so a second start of the same service
     * reuses the instance already created.
     */
    final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Every device paired so far; each pair line replaces the adapter's bonded set with a copy of
     * this set, so earlier devices stay bonded.
     */
    final Set<BluetoothDevice> paired = new HashSet<>();
    /**
     * prompt is the permission request waiting for a grant or deny line and is cleared once
     * answered. lastPrompt is the last request seen, so the same request object is never reported
     * twice.
     */
    PermissionsRequest prompt, lastPrompt;
    /**
     * next numbers script calls from 1 upward, and startId gives every service start its own id.
     */
    int next, startId;

    @Test
    public void run() throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        // Set before the activity is built, so a current WebView package is already reported while
        // the activity sets up.
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = activity.getApplication();
        File files = app.getFilesDir();
        int block = ShadowStatFs.BLOCK_SIZE;
        // Each StatFs count is the real disk's byte figure for the files directory divided by
        // BLOCK_SIZE and cut to int.
        ShadowStatFs.registerStats(files, (int) (files.getTotalSpace() / block), (int) (files.getFreeSpace() / block),
                (int) (files.getUsableSpace() / block));
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        network = cm.getActiveNetwork();
        // The active network gets INTERNET and VALIDATED capabilities but starts as an inactive
        // default. online lines later toggle only that flag, and the capabilities stay validated
        // throughout.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        shadowOf(cm).setDefaultNetworkActive(false);
        // Capacitor registers this object under the JavaScript name androidBridge; post sends
        // every call and every listener registration through it.
        handler = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        for (String event : EVENTS) {
            String plugin = event.equals("downloadProgress") ? "OfflineMapStorage" : "BackgroundGps";
            post(event, plugin, "addListener", new JSONObject().put("eventName", event));
        }
        // Each line is either a plugin call, such as BackgroundGps.startTracking
        // {"companyId":"c1"}, or a host command, such as location gps 52.0 4.0 5. Blank lines and
        // lines starting with # are skipped.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] w = line.split("\\s+");
            // The first word must be a capitalised plugin name, a dot and a method name.
            // Everything after it, spaces included, is the options JSON, and an empty rest becomes
            // {}. If the startTracking line above is the first call, it is posted with id 1.
            if (w[0].matches("[A-Z]\\w*\\.\\w+")) {
                String id = String.valueOf(++next);
                String options = line.substring(w[0].length()).trim();
                String[] name = w[0].split("\\.");
                post(id, name[0], name[1], new JSONObject(options.isEmpty() ? "{}" : options));
                pending.add(id);
                // Waits up to 30 s for the answer, but stops as soon as a permission prompt opens,
                // because such a call can only finish after a later grant or deny line.
                pumpUntil(() -> !pending.contains(id) || prompt != null, 30000);
            } else {
                host(w);
            }
        }
        pumpUntil(pending::isEmpty, 30000);
        pumpUntil(() -> false, 300); // lets the printer stand-in finish its count
    }

    /**
     * Builds the message a Capacitor web page would send, with callbackId, pluginId, methodName
     * and options.
     */
    void post(String id, String plugin, String method, JSONObject options) throws Exception {
        handler.postMessage(new JSONObject().put("callbackId", id).put("pluginId", plugin)
                .put("methodName", method).put("options", options).toString());
    }

    void host(String[] w) throws Exception {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        switch (w[0]) {
            case "grant":
            case "deny":
                String[] perms = new String[w.length - 1];
                // A bare name is taken as a platform permission, so CAMERA becomes
                // android.permission.CAMERA; a name containing a dot is used as it stands.
                for (int i = 1; i < w.length; i++) perms[i - 1] = w[i].contains(".") ? w[i] : "android.permission." + w[i];
                if (w[0].equals("grant")) shadowOf(app).grantPermissions(perms);
                else shadowOf(app).denyPermissions(perms);
                // The open prompt is answered with the current state of every permission it asked
                // for. Permissions not named on this line therefore report whatever they were
                // already set to.
                if (prompt != null) {
                    int[] results = new int[prompt.requestedPermissions.length];
                    for (int i = 0; i < results.length; i++) results[i] = app.checkSelfPermission(prompt.requestedPermissions[i]);
                    PermissionsRequest answered = prompt;
                    // Cleared before dispatching, because the wait below ends on prompt != null
                    // and would otherwise return at once. lastPrompt still holds the answered
                    // request, so it is not reported again.
                    prompt = null;
                    Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, answered.requestedPermissions)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
                    // dispatchRequestPermissionsResult is not public, so it is reached by
                    // reflection with the request's own code and an intent holding the names and
                    // results.
                    ReflectionHelpers.callInstanceMethod(activity, "dispatchRequestPermissionsResult",
                            ClassParameter.from(int.class, answered.requestCode), ClassParameter.from(Intent.class, answer));
                    // Lets the answered call continue until every call is answered or another
                    // prompt opens.
                    pumpUntil(() -> pending.isEmpty() || prompt != null, 30000);
                }
                break;
            case "bluetooth":
                // Any word other than on turns the adapter off.
                if (w[1].equals("on")) adapter.enable(); else adapter.disable();
                break;
            case "pair":
                // Syntax: pair <address> <name> [major class]. The class may be a number or a
                // field name of BluetoothClass.Device.Major, such as AUDIO_VIDEO, read by
                // reflection.
                BluetoothDevice device = adapter.getRemoteDevice(w[1]);
                ShadowBluetoothDevice shadow = Shadow.extract(device);
                shadow.setName(w[2]);
                if (w.length > 3) {
                    int major = w[3].matches("\\d+") ? Integer.parseInt(w[3])
                            : BluetoothClass.Device.Major.class.getField(w[3]).getInt(null);
                    // The class object is built through its int constructor by reflection.
                    shadow.setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, major)));
                }
                shadow.setBondState(BluetoothDevice.BOND_BONDED);
                paired.add(device);
                shadowOf(adapter).setBondedDevices(new HashSet<>(paired));
                break;
            case "location":
                // Syntax: location <provider> <lat> <lng> <accuracy> [speed] [bearing]. The fix is
                // stamped with the current wall clock and the Robolectric elapsed-realtime clock.
                Location fix = new Location(w[1]);
                fix.setLatitude(Double.parseDouble(w[2]));
                fix.setLongitude(Double.parseDouble(w[3]));
                fix.setAccuracy(Float.parseFloat(w[4]));
                if (w.length > 5) fix.setSpeed(Float.parseFloat(w[5]));
                if (w.length > 6) fix.setBearing(Float.parseFloat(w[6]));
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
                // Gives the app about 100 ms of looper time to handle the fix before the next line
                // is read.
                pumpUntil(() -> false, 100);
                break;
            case "online":
                // Only the word true turns the network on; Boolean.parseBoolean reads any other
                // word as false.
                online(Boolean.parseBoolean(w[1]));
                break;
            case "wait":
                // Keeps pumping for the given milliseconds and prints anything that arrives
                // meanwhile.
                pumpUntil(() -> false, Long.parseLong(w[1]));
                break;
            default:
                throw new IllegalArgumentException("unknown line: " + String.join(" ", w));
        }
    }

    /** The validated internet network comes and goes; the shadow calls onAvailable and onLost. */
    void online(boolean on) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Turning off only clears the default-network flag and notifies no callback. Turning on
        // also reports the stored validated capabilities to each registered callback.
        shadowOf(cm).setDefaultNetworkActive(on);
        if (!on) return;
        // The callback list is copied, so a callback that registers or unregisters while it runs
        // does not disturb the loop.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            callback.onCapabilitiesChanged(network, cm.getNetworkCapabilities(network));
        }
    }

    /**
     * Polled once per pass of pumpUntil, after that pass has handled scripts, prompts and
     * services.
     */
    interface Done { boolean get(); }

    /** Runs the main looper, with its clock kept in step with real time, until done or timeout. */
    void pumpUntil(Done done, long timeoutMs) throws Exception {
        // Each pass runs due tasks, prints messages, reports a new prompt and handles services
        // before checking the condition, so even a met condition or a zero timeout gets one full
        // pass. Between passes, 10 ms of real sleep is matched by 10 ms of looper time, so a 300
        // ms wait makes about 30 passes.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            String script;
            while ((script = WebPage.scripts.poll()) != null) {
                // Takes the text between the first ( and the last ) of
                // window.Capacitor.fromNative({...}) as the message JSON.
                String json = script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'));
                JSONObject result = new JSONObject(json);
                String id = result.getString("callbackId");
                // Numeric ids belong to script calls, so the call is marked answered and its
                // message is printed without the save key. Any other id is an event name from the
                // listeners, printed as {"event": name, "data": ...}.
                if (id.matches("\\d+")) {
                    pending.remove(id);
                    result.remove("save");
                    System.out.println(result);
                } else {
                    System.out.println(new JSONObject().put("event", id).put("data", result.opt("data")));
                }
            }
            PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            // Compared by identity: the shadow keeps returning the last request, so only a new
            // request object opens a prompt.
            if (asked != null && asked != lastPrompt) {
                prompt = lastPrompt = asked;
                System.out.println(new JSONObject().put("permissionPrompt", new org.json.JSONArray(asked.requestedPermissions)));
            }
            services();
            if (done.get() || System.currentTimeMillis() > end) return;
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @SuppressWarnings("unchecked")
    void services() throws Exception {
        Intent intent;
        // Every start intent must name its component class. The first start creates the service,
        // later starts reuse it, and each start gets startCommand with a new startId.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<?> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // Stop requests and self-stops both end in destroy and removal, so a later start creates a
        // fresh instance.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<?> service = services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        // Iterates over a copy of the keys because entries are removed inside the loop.
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) services.remove(name).destroy();
        }
    }
}
