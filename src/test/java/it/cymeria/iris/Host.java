package it.cymeria.iris;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * What Android, the page and the user do around the app under Robolectric, for the tests and the
 * start example: it launches MainActivity, calls the plugin through the WebView's Capacitor bridge
 * as the page does, answers permission prompts, starts and stops IrisMonitorService when the app
 * asks Android to, and delivers location fixes and the passing of time.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final Set<Notification> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    ActivityController<MainActivity> activityController;
    MainActivity activity;
    ServiceController<IrisMonitorService> serviceController;
    private int callbackId = 0;
    private Object answered;

    Host() {
        // Capacitor asks for the WebView package's version; the GPS provider is on.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class))
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Opens the app as the launcher does, after its process (and so its static state) is gone. */
    Host launch() {
        if (serviceController != null) serviceController.destroy();
        serviceController = null;
        IrisMonitorService.running = false;
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
        settle();
        return this;
    }

    WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** Calls IrisMonitor.METHOD as the page does; the reply, or null while a prompt is pending. */
    JSObject call(String method, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        JSObject message = new JSObject()
            .put("type", "message").put("callbackId", id).put("pluginId", "IrisMonitor")
            .put("methodName", method).put("options", new JSObject(options == null ? "{}" : options));
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        settle();
        return reply();
    }

    /** The reply that the bridge last sent to the page, when it answers the newest call. */
    JSObject reply() throws Exception {
        String script = shadowOf(webView()).getLastEvaluatedJavascript();
        if (script == null) return null;
        JSObject reply = new JSObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
        return String.valueOf(callbackId).equals(reply.getString("callbackId")) ? reply : null;
    }

    /** The user's answer to the pending permission prompt. */
    JSObject answer(boolean allow) throws Exception {
        var request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) throw new IllegalStateException("nessuna richiesta di permesso in attesa");
        int[] results = new int[request.requestedPermissions.length];
        for (int index = 0; index < results.length; index += 1) {
            String permission = request.requestedPermissions[index];
            if (allow) shadowOf(app).grantPermissions(permission);
            else shadowOf(app).denyPermissions(permission);
            results[index] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            // From Android 13 a refused notification permission turns the app's notifications off.
            if (permission.equals(android.Manifest.permission.POST_NOTIFICATIONS)) {
                shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(allow);
            }
        }
        answered = request;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
        return reply();
    }

    /** A fix from the GPS provider, taken now. */
    void fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(location);
        settle();
    }

    void waitMinutes(long minutes) {
        ShadowLooper.idleMainLooper(minutes, TimeUnit.MINUTES);
        settle();
    }

    /** Runs what is queued: the plugins' thread, the main looper, service starts and stops, requests. */
    void settle() {
        for (int round = 0; round < 3; round += 1) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().getName().equals("CapacitorPlugins")) shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (serviceController == null) serviceController = Robolectric.buildService(IrisMonitorService.class, started).create();
                serviceController.withIntent(started).startCommand(0, 1);
            }
            boolean stopped = shadowOf(app).getNextStoppedService() != null;
            if (serviceController != null && (stopped || shadowOf(serviceController.get()).isStoppedBySelf())) {
                serviceController.destroy();
                serviceController = null;
            }
            if (serviceController != null) drainNetwork(serviceController.get());
        }
    }

    /** Waits for the service's requests in flight: a task queued behind them runs once they end. */
    private static void drainNetwork(IrisMonitorService service) {
        try {
            Field field = IrisMonitorService.class.getDeclaredField("network");
            field.setAccessible(true);
            ((ExecutorService) field.get(service)).submit(() -> {}).get(30, TimeUnit.SECONDS);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /** The notifications posted since the last call. */
    List<Notification> newNotifications() {
        List<Notification> posted = new ArrayList<>();
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (seen.add(notification)) posted.add(notification);
        }
        return posted;
    }
}
