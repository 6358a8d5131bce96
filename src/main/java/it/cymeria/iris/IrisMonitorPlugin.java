/*
 * Bridges the web layer to the background location monitor through start, stop, status and two
 * settings openers. start stores an optional https API base. It then chains a location permission
 * request and, on Android 13 and later, a notification permission request through callbacks, and
 * finally sets the shared enabled flag and launches the foreground service. State is shared with
 * the service through its preferences file and its static running flag. load restarts the service
 * when monitoring was left enabled, and status replies combine those preferences with live
 * permission checks.
 */
package it.cymeria.iris;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "IrisMonitor",
    permissions = {
        @Permission(
            alias = "location",
            strings = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            }
        ),
        @Permission(
            alias = "notifications",
            strings = {Manifest.permission.POST_NOTIFICATIONS}
        )
    }
)
public class IrisMonitorPlugin extends Plugin {
    // Preference flag set the first time location permission is requested, so locationState can
    // tell a refused request ("denied") from one never made ("prompt").
    private static final String KEY_ASKED_LOCATION = "askedLocation";

    @Override
    public void load() {
        IrisMonitorService.createChannels(getContext());
        // Restarts monitoring at plugin load only if it was left enabled, is not already running
        // in this process and location permission is still granted; without the permission
        // onStartCommand would stop the service anyway.
        if (IrisMonitorService.prefs(getContext()).getBoolean(IrisMonitorService.KEY_ENABLED, false)
            && !IrisMonitorService.running
            && IrisMonitorService.hasLocationPermission(getContext())
        ) {
            startService();
        }
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(status());
    }

    @PluginMethod
    public void start(PluginCall call) {
        String apiBase = call.getString("apiBase");
        // Only an https address replaces the stored base; a null or other value leaves the
        // previous one, or the service default, in use.
        if (apiBase != null && apiBase.startsWith("https://")) {
            IrisMonitorService.prefs(getContext())
                .edit()
                .putString(IrisMonitorService.KEY_API_BASE, apiBase)
                .apply();
        }

        if (!IrisMonitorService.hasLocationPermission(getContext())) {
            // Recorded before the prompt so a later status reports "denied" rather than "prompt"
            // if the user refuses.
            IrisMonitorService.prefs(getContext()).edit().putBoolean(KEY_ASKED_LOCATION, true).apply();
            // The call is kept and handed to afterLocation once the user answers.
            requestPermissionForAlias("location", call, "afterLocation");
            return;
        }

        askNotificationsThenStart(call);
    }

    @PermissionCallback
    private void afterLocation(PluginCall call) {
        // Either fine or coarse location is enough to continue.
        if (!IrisMonitorService.hasLocationPermission(getContext())) {
            call.reject(
                "Senza il permesso di posizione IRIS non può sapere in quale zona ti trovi. " +
                    "Puoi concederlo da Permesso posizione."
            );
            return;
        }
        askNotificationsThenStart(call);
    }

    private void askNotificationsThenStart(PluginCall call) {
        // Notification permission exists only from Android 13; older versions skip the request,
        // and alerts then depend on the app-level notification switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && getPermissionState("notifications") != PermissionState.GRANTED
        ) {
            requestPermissionForAlias("notifications", call, "afterNotifications");
            return;
        }
        enableAndStart(call);
    }

    @PermissionCallback
    private void afterNotifications(PluginCall call) {
        // Runs whatever the answer, so monitoring starts even without notification permission;
        // notifyAlert and updateStatus then skip or swallow the refused posts.
        enableAndStart(call);
    }

    private void enableAndStart(PluginCall call) {
        // Written before starting, because onStartCommand stops the service when it reads enabled
        // as false.
        IrisMonitorService.prefs(getContext())
            .edit()
            .putBoolean(IrisMonitorService.KEY_ENABLED, true)
            .apply();
        try {
            startService();
        } catch (RuntimeException error) {
            call.reject("Impossibile avviare il monitoraggio: " + error.getMessage());
            return;
        }
        // Reports running as true directly, since the service sets its static flag only inside
        // onStartCommand.
        call.resolve(status(true));
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Clearing enabled also keeps load from restarting the service on the next launch, and
        // makes a system restart of the sticky service stop at once.
        IrisMonitorService.prefs(getContext())
            .edit()
            .putBoolean(IrisMonitorService.KEY_ENABLED, false)
            .apply();
        getContext().stopService(new Intent(getContext(), IrisMonitorService.class));
        call.resolve(status(false));
    }

    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        Intent intent;
        // Android 8 and later open the app's own notification settings page; older versions fall
        // back to the app details screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
        } else {
            intent = appDetails();
        }
        getActivity().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        call.resolve();
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        getActivity().startActivity(appDetails().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        call.resolve();
    }

    private Intent appDetails() {
        return new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", getContext().getPackageName(), null)
        );
    }

    // The foreground-start path obliges the service to call startForeground soon after;
    // onStartCommand does so right after its permission and enabled checks.
    private void startService() {
        ContextCompat.startForegroundService(
            getContext(),
            new Intent(getContext(), IrisMonitorService.class)
        );
    }

    private JSObject status() {
        return status(IrisMonitorService.running);
    }

    private JSObject status(boolean running) {
        Context context = getContext();
        SharedPreferences prefs = IrisMonitorService.prefs(context);
        JSObject status = new JSObject();
        status.put("running", running);
        status.put("enabled", prefs.getBoolean(IrisMonitorService.KEY_ENABLED, false));
        status.put("notifications", NotificationManagerCompat.from(context).areNotificationsEnabled());
        status.put("location", locationState(context, prefs));
        putJson(status, "lastFix", prefs.getString(IrisMonitorService.KEY_LAST_FIX, null));
        putJson(status, "lastCheck", prefs.getString(IrisMonitorService.KEY_LAST_CHECK, null));
        return status;
    }

    // Fine permission wins over coarse; with neither, the asked flag decides, e.g. never asked
    // gives "prompt" and asked then refused gives "denied".
    private String locationState(Context context, SharedPreferences prefs) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
        ) {
            return "precise";
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
        ) {
            return "approximate";
        }
        return prefs.getBoolean(KEY_ASKED_LOCATION, false) ? "denied" : "prompt";
    }

    // Stored strings are parsed back into objects so the web side gets nested JSON; a null or
    // unparsable value leaves the key absent.
    private static void putJson(JSObject status, String key, String value) {
        if (value == null) return;
        try {
            status.put(key, new JSObject(value));
        } catch (Exception ignored) {
            // Un valore salvato non valido viene semplicemente omesso.
        }
    }
}
