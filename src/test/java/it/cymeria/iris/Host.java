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
import android.service.notification.StatusBarNotification;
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
    /** The activities that the app started, and the permission prompt that waits for an answer. */
    final List<Intent> started = new ArrayList<>();
    Intent prompt;
    private int callbackId = 0;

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
        // A WebView's history starts with the page it loaded; Robolectric's keeps none of its own.
        shadowOf(webView()).pushEntryToHistory(shadowOf(webView()).getLastLoadedUrl());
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

    /** The user's answer to the pending permission prompt, delivered as Android delivers it. */
    JSObject answer(boolean allow) throws Exception {
        if (prompt == null) throw new IllegalStateException("nessuna richiesta di permesso in attesa");
        String[] permissions = prompt.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[permissions.length];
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
        prompt = null;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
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
            for (Intent activity; (activity = shadowOf(app).getNextStartedActivity()) != null; started.add(activity)) {
                if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(activity.getAction())) prompt = activity;
            }
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                if (serviceController == null) serviceController = Robolectric.buildService(IrisMonitorService.class, service).create();
                serviceController.withIntent(service).startCommand(0, 1);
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
    List<StatusBarNotification> newNotifications() {
        List<StatusBarNotification> posted = new ArrayList<>();
        for (StatusBarNotification shown : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (seen.add(shown.getNotification())) posted.add(shown);
        }
        return posted;
    }
}
