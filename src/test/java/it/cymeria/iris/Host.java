/*
 * Drives the app under Robolectric the way Android, the page and the user would. launch builds
 * MainActivity, call posts a bridge message and reads the reply from the last script the WebView
 * evaluated, answer completes a waiting permission prompt, and fix and waitMinutes feed locations
 * and time. Every entry point ends in settle, which runs the queued work: it records started
 * activities, turns service start and stop requests into a ServiceController, and waits for the
 * service's network executor. The fields prompt, service and activity are the state these steps
 * share, read and replace.
 */
package it.cymeria.iris;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part around the app under Robolectric, for the tests and the start example: the
 * launcher, the page's calls through the Capacitor bridge, the user's permission answers, Android
 * starting and stopping IrisMonitorService, location fixes and the passing of time.
 */
class Host {
    /**
     * The extra under which a permission request carries its permission names; answer reads it
     * from the prompt and sends it back in the result beside the result codes.
     */
    static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    final Application app = RuntimeEnvironment.getApplication();
    final LocationManager locations = app.getSystemService(LocationManager.class);
    /** The activities that the app started, and the permission prompt that waits for an answer. */
    final List<Intent> started = new ArrayList<>();
    Intent prompt;
    MainActivity activity;
    /**
     * Null whenever no service exists: settle builds it on the first start request and clears it
     * once the service is stopped or stops itself.
     */
    ServiceController<IrisMonitorService> service;
    /**
     * Compared by identity, so a notification counts as new when its object was not returned
     * before, even if its contents equal an earlier one.
     */
    private final Set<Notification> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Incremented before each message, so the first call carries "1"; reply uses it to ignore a
     * script left by an earlier call.
     */
    private int callbackId = 0;

    Host() {
        // A new process, on today's date, with a WebView package that Capacitor accepts and GPS on.
        IrisMonitorService.running = false;
        // Sets the wall clock to the real time, so fixes made by location and the times the
        // service stores are current.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Opens the app from the launcher, after its process is gone (onDestroy clears the service's state). */
    Host launch() {
        // A relaunch first destroys any running service and nulls the controller, so settle builds
        // a fresh one on the next start request.
        if (service != null) service.destroy();
        service = null;
        // setup drives the activity through create, start and resume, which creates the bridge and
        // loads the plugin.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A WebView's history starts with the page it loaded; Robolectric's keeps none of its own.
        shadowOf(webView()).pushEntryToHistory(shadowOf(webView()).getLastLoadedUrl());
        // Lets the plugin's load run, which can start the service.
        settle();
        return this;
    }

    WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** Calls IrisMonitor.METHOD as the page does: the reply, or null while a prompt waits. */
    JSObject call(String method, String options) throws Exception {
        // For example, call("status", null) as the third call posts
        // {"type":"message","callbackId":"3","pluginId":"IrisMonitor","methodName":"status","options":{}};
        // null options become an empty object.
        JSObject message = new JSObject().put("type", "message").put("callbackId", String.valueOf(++callbackId))
            .put("pluginId", "IrisMonitor").put("methodName", method).put("options", new JSObject(options == null ? "{}" : options));
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        settle();
        return reply();
    }

    private JSObject reply() throws Exception {
        String script = shadowOf(webView()).getLastEvaluatedJavascript();
        // Keeps the text between the first '(' and the last ')', so a script of the form f({...})
        // yields the JSON object {...}.
        JSObject reply = script == null ? null : new JSObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
        // A reply with another callbackId is stale, so it reads as no reply; this is how a call
        // waiting on a prompt returns null.
        return reply != null && reply.getString("callbackId").equals(String.valueOf(callbackId)) ? reply : null;
    }

    /** The user's answer to the pending permission prompt, delivered as Android delivers it. */
    JSObject answer(boolean allow) throws Exception {
        if (prompt == null) throw new IllegalStateException("nessuna richiesta di permesso in attesa");
        String[] permissions = prompt.getStringArrayExtra(NAMES);
        int[] results = new int[permissions.length];
        // Each permission is granted or denied in the shadow, and its code is written at the same
        // index, as the system's result pairs them.
        for (int index = 0; index < results.length; index += 1) {
            if (allow) shadowOf(app).grantPermissions(permissions[index]);
            else shadowOf(app).denyPermissions(permissions[index]);
            results[index] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            // From Android 13 a refused notification permission turns the app's notifications off.
            if (permissions[index].equals(Manifest.permission.POST_NOTIFICATIONS)) {
                shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(allow);
            }
        }
        Intent request = prompt;
        // Cleared before the result is delivered, so a new prompt raised while it is handled is
        // recorded by settle and not lost.
        prompt = null;
        // RESULT_OK with the names and codes is how the system's permission screen returns,
        // whatever the user chose.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(NAMES, permissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        settle();
        return reply();
    }

    /** A fix from the GPS provider, taken now. */
    void fix(double latitude, double longitude, float accuracy) {
        // Age 0; settle then delivers the fix to the registered listeners and runs any check it
        // starts.
        shadowOf(locations).simulateLocation(location(latitude, longitude, accuracy, 0));
        settle();
    }

    /** A GPS fix taken AGE milliseconds ago. */
    static Location location(double latitude, double longitude, float accuracy, long age) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis() - age);
        // Both clocks move back by the same age, in milliseconds and nanoseconds: an age of 300000
        // (five minutes) gives a time 300000 ms and a realtime 300000000000 ns before now.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - age * 1_000_000);
        return location;
    }

    /** Time passes a minute at a time, each minute's requests answered before the next. */
    void waitMinutes(long minutes) {
        for (long minute = 0; minute < minutes; minute += 1) {
            // Advances the main looper's clock by one minute and runs what falls due; ten minutes
            // take ten rounds, each settled before the next.
            ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
            settle();
        }
    }

    /** Runs what is queued: the plugins' thread, the main looper, service starts and stops, requests. */
    void settle() {
        // Three passes, because one step can queue work for an earlier one, such as a plugin call
        // that starts the service or a network reply posted back to the main looper; a chain
        // longer than that stays queued.
        for (int round = 0; round < 3; round += 1) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // The plugins run on a looper thread named CapacitorPlugins; no other background
                // looper is run here.
                if (looper.getThread().getName().equals("CapacitorPlugins")) shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; started.add(intent)) {
                // Every started activity is kept in started; a permission request also becomes the
                // prompt, and the latest one wins.
                if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) prompt = intent;
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                // Only the first start request creates the service; later requests reuse the
                // controller and reach onStartCommand again.
                if (service == null) service = Robolectric.buildService(IrisMonitorService.class, intent).create();
                service.withIntent(intent).startCommand(0, 1);
            }
            // A stopService from the app or a stopSelf both lead to onDestroy and leave no
            // controller.
            if (service != null && (shadowOf(app).getNextStoppedService() != null || shadowOf(service.get()).isStoppedBySelf())) {
                service.destroy();
                service = null;
            }
            // Waits for the requests the service has started, so their answers are in before the
            // next pass.
            if (service != null) drainNetwork(service.get());
        }
    }

    /** Waits for the service's requests in flight: a task queued behind them runs once they end. */
    static void drainNetwork(IrisMonitorService service) {
        try {
            // The private field is read by reflection; if it is renamed or missing, the error is
            // wrapped and fails the test.
            Field field = IrisMonitorService.class.getDeclaredField("network");
            field.setAccessible(true);
            ExecutorService network = (ExecutorService) field.get(service);
            // A shut-down executor is given up to 30 seconds to finish its tasks; a timeout or a
            // failed task surfaces as an IllegalStateException.
            if (network.isShutdown()) network.awaitTermination(30, TimeUnit.SECONDS);
            else network.submit(() -> {}).get(30, TimeUnit.SECONDS);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /** The notifications posted since the last call. */
    List<StatusBarNotification> newNotifications() {
        List<StatusBarNotification> posted = new ArrayList<>();
        for (StatusBarNotification shown : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            // add returns false for a notification object already returned, so each one is
            // reported once.
            if (seen.add(shown.getNotification())) posted.add(shown);
        }
        return posted;
    }
}
