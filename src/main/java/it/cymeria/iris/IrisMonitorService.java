/*
 * Runs in the foreground while monitoring is enabled, collecting fixes from the GPS and network
 * providers and asking a server every ten minutes which rain alerts apply at the latest fix. Fixes
 * arrive on the main thread into lastLocation and are also saved as JSON in preferences. check
 * sends the fix to the server on a single background thread, and the reply returns to the main
 * thread through handler, where it raises alert notifications and rewrites the ongoing status
 * notification. The static helpers, preference keys and running flag are shared with the plugin,
 * which sets enabled before starting the service and clears it before stopping it.
 */
package it.cymeria.iris;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class IrisMonitorService extends Service implements LocationListener {
    /**
     * Keys and channel ids are package-visible because the plugin reads and writes the same
     * preferences file.
     */
    static final String PREFS = "iris-monitor";
    static final String KEY_ENABLED = "enabled";
    static final String KEY_LAST_FIX = "lastFix";
    static final String KEY_LAST_CHECK = "lastCheck";
    static final String KEY_API_BASE = "apiBase";
    /**
     * Used only when the plugin never stored an https base.
     */
    static final String DEFAULT_API_BASE = "https://iris.example";
    static final String CHANNEL_STATUS = "iris-monitor";
    static final String CHANNEL_ALERTS = "iris-alerts";

    private static final int STATUS_ID = 1001;
    /**
     * Location updates are requested with a two-minute minimum interval and a 50 metre minimum
     * distance.
     */
    private static final long LOCATION_INTERVAL_MS = 120_000L;
    private static final float LOCATION_DISTANCE_M = 50f;
    /**
     * Checks run every 10 minutes; a fix older than 30 minutes is too stale both for seeding from
     * the last known location and for sending to the server.
     */
    private static final long CHECK_EVERY_MS = 10 * 60_000L;
    private static final long FIX_MAX_AGE_MS = 30 * 60_000L;

    /**
     * Static and volatile so the plugin, possibly on another thread, can read it; it also keeps
     * location updates and the periodic check from being registered twice.
     */
    static volatile boolean running = false;

    /**
     * Location callbacks, the periodic check and result handling all run on the main looper, so
     * lastLocation and checkedOnce are only touched from one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so server requests never overlap; shutdownNow in onDestroy also
     * marks late results to be dropped.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private LocationManager locationManager;
    private Location lastLocation;
    /**
     * Makes the first accepted fix trigger an immediate check instead of waiting for the first
     * 10-minute tick.
     */
    private boolean checkedOnce = false;

    private final Runnable periodicCheck = new Runnable() {
        @Override public void run() {
            // Each run reposts itself, so checks repeat until onDestroy removes all handler
            // callbacks.
            check();
            handler.postDelayed(this, CHECK_EVERY_MS);
        }
    };

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    }

    static void createChannels(Context context) {
        // Channels exist only from Android 8. Both the plugin and onCreate call this, so the
        // channels exist before anything is posted, and repeated calls with the same ids add no
        // duplicates.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // Indicatore fisso e avvisi usano canali separati, regolabili
        // singolarmente nelle impostazioni Android.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel status = new NotificationChannel(
            CHANNEL_STATUS,
            "Monitoraggio GPS",
            NotificationManager.IMPORTANCE_LOW
        );
        status.setDescription("Indicatore fisso mentre IRIS controlla la tua zona.");
        status.setShowBadge(false);

        NotificationChannel alerts = new NotificationChannel(
            CHANNEL_ALERTS,
            "Avvisi IRIS",
            NotificationManager.IMPORTANCE_HIGH
        );
        alerts.setDescription("Superamenti delle soglie di pioggia e allerta ufficiale nella tua zona.");
        manager.createNotificationChannel(status);
        manager.createNotificationChannel(alerts);
    }

    @Override public void onCreate() {
        super.onCreate();
        createChannels(this);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Re-checked on every start, including system restarts of the sticky service, so a revoked
        // permission or a stop from the plugin ends the service.
        if (!hasLocationPermission(this) || !prefs(this).getBoolean(KEY_ENABLED, false)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        try {
            // The location service type is passed from Android 10; earlier versions take 0.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                : 0;
            ServiceCompat.startForeground(
                this,
                STATUS_ID,
                statusNotification("Monitoraggio attivo", "In attesa della posizione GPS…"),
                type
            );
        } catch (RuntimeException error) {
            // Android può rifiutare l'avvio del servizio in primo piano.
            stopSelf();
            return START_NOT_STICKY;
        }

        // A repeated start command only refreshes the foreground notification; updates and the
        // periodic check are registered only while running is false.
        if (!running) {
            running = true;
            startLocationUpdates();
            handler.postDelayed(periodicCheck, CHECK_EVERY_MS);
        }
        return START_STICKY;
    }

    @Override public void onDestroy() {
        running = false;
        // Null removes every pending runnable, including the periodic check and results already
        // posted back from the network thread.
        handler.removeCallbacksAndMessages(null);
        try { locationManager.removeUpdates(this); } catch (SecurityException ignored) { /* già revocato */ }
        // Interrupts a request in flight; anything posted after this point is discarded by the
        // isShutdown checks in check.
        network.shutdownNow();
        super.onDestroy();
    }

    private void startLocationUpdates() {
        try {
            // Each enabled provider feeds onLocationChanged; if neither is enabled no fixes
            // arrive, and check keeps reporting that a recent position is needed.
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!locationManager.isProviderEnabled(provider)) continue;
                locationManager.requestLocationUpdates(
                    provider,
                    LOCATION_INTERVAL_MS,
                    LOCATION_DISTANCE_M,
                    this,
                    Looper.getMainLooper()
                );
                Location recent = locationManager.getLastKnownLocation(provider);
                // A cached fix is delivered at once only if under 30 minutes old, e.g. one 12
                // minutes old is used and one 45 minutes old is ignored.
                if (recent != null && System.currentTimeMillis() - recent.getTime() < FIX_MAX_AGE_MS) {
                    onLocationChanged(recent);
                }
            }
        } catch (SecurityException error) {
            // Permission was revoked after the start check; the service stays up and shows it is
            // suspended.
            updateStatus("Monitoraggio sospeso", "Permesso posizione non disponibile.");
        }
    }

    /**
     * With a stored fix of 20 m accuracy, an older incoming fix at 50 m is dropped, an older one
     * at 10 m replaces it, and any newer fix replaces it whatever its accuracy.
     */
    @Override public void onLocationChanged(Location location) {
        // Scarta solo una posizione più vecchia e meno precisa di quella nota.
        if (lastLocation == null
            || lastLocation.getTime() <= location.getTime()
            || !(lastLocation.getAccuracy() < location.getAccuracy())
        ) {
            lastLocation = location;
            try {
                JSONObject fix = new JSONObject()
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy", location.getAccuracy())
                    .put("time", location.getTime());
                // Saved so the plugin's status reply can return it as lastFix.
                prefs(this).edit().putString(KEY_LAST_FIX, fix.toString()).apply();
            } catch (Exception ignored) { /* Non perdiamo l'allerta per JSON non valido. */ }

            if (!checkedOnce) {
                checkedOnce = true;
                check();
            }
        }
    }

    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

    private void check() {
        // Captured in a local so the background task sends this fix even if lastLocation changes
        // meanwhile; e.g. a fix 31 minutes old fails the 30-minute limit and only the status text
        // changes.
        Location location = lastLocation;
        if (location == null || System.currentTimeMillis() - location.getTime() > FIX_MAX_AGE_MS) {
            updateStatus(
                "Monitoraggio attivo",
                "Avvisi sospesi: serve una posizione GPS recente."
            );
            return;
        }

        // Read on the main thread before the task is queued.
        String apiBase = prefs(this).getString(KEY_API_BASE, DEFAULT_API_BASE);
        network.execute(() -> {
            try {
                JSONObject result = post(
                    apiBase + "/api/location-alerts",
                    new JSONObject()
                        .put("latitude", location.getLatitude())
                        .put("longitude", location.getLongitude())
                );
                // The raw reply is stored first, so status returns it as lastCheck even if
                // handling is dropped after onDestroy.
                prefs(this).edit().putString(KEY_LAST_CHECK, result.toString()).apply();
                // Notifications and status updates go back to the main thread, and are dropped there
                // if onDestroy ran while the request was in flight.
                handler.post(() -> { if (!network.isShutdown()) handleResult(result); });
            } catch (Exception error) {
                // L'ultimo esito salvato resta invariato.
                handler.post(() -> { if (!network.isShutdown()) updateStatus(
                    "Monitoraggio attivo",
                    "Server non raggiungibile, nuovo tentativo tra 10 minuti."
                ); });
            }
        });
    }

    /**
     * Stores, per alert id under "notified:" plus the id, the highest level already notified, and
     * notifies only when the level rises above it; an inactive alert clears its entry. For
     * example: stored 2 and a reply at level 2 gives nothing; level 3 notifies and stores 3;
     * inactive removes the key; a return at level 1 notifies again, since the default is
     * Integer.MIN_VALUE.
     */
    private void handleResult(JSONObject result) {
        JSONArray alerts = result.optJSONArray("alerts");
        List<String> active = new ArrayList<>();
        // Stored values are read through data while changes collect in edit, which is applied once
        // after the loop.
        SharedPreferences.Editor edit = prefs(this).edit();
        SharedPreferences data = prefs(this);
        for (int index = 0; alerts != null && index < alerts.length(); index += 1) {
            JSONObject alert = alerts.optJSONObject(index);
            if (alert == null) continue;
            String id = alert.optString("id");
            int level = alert.optInt("level", 0);
            boolean currentlyActive = alert.optBoolean("active", false);
            String key = "notified:" + id;
            if (!currentlyActive) {
                edit.remove(key);
                continue;
            }
            active.add(alert.optString("title"));
            int lastLevel = data.getInt(key, Integer.MIN_VALUE);
            if (level > lastLevel) {
                notifyAlert(id, alert.optString("title"), alert.optString("detail"));
                edit.putInt(key, level);
            }
        }
        edit.apply();

        String scope = placeLabel(result);
        // The status title names only the first active alert; the text carries the location scope.
        String title = active.isEmpty()
            ? "Monitoraggio attivo · nessun superamento"
            : "Attenzione: " + active.get(0);
        updateStatus(title, scope);
    }

    private String placeLabel(JSONObject result) {
        // Off the island stations are ignored; on it, station names are joined with ", " after
        // "Pluviometro di riferimento: ", e.g. two stations give both names separated by a comma.
        if (!result.optBoolean("onIsland", false)) {
            return "Fuori dall’isola d’Ischia: segui solo l’allerta ufficiale.";
        }
        JSONArray stations = result.optJSONArray("stations");
        if (stations == null || stations.length() == 0) return "Sull’isola d’Ischia";
        StringBuilder names = new StringBuilder();
        for (int index = 0; index < stations.length(); index += 1) {
            if (index > 0) names.append(", ");
            names.append(stations.optJSONObject(index).optString("name"));
        }
        return "Pluviometro di riferimento: " + names;
    }

    private void notifyAlert(String id, String title, String detail) {
        // With the app's notifications switched off nothing is built or posted, though
        // handleResult still stores the level.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) return;
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ALERTS)
            .setSmallIcon(R.drawable.ic_stat_iris)
            .setContentTitle(title)
            .setContentText(detail)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(detail + "\nAvviso informativo: non sostituisce le allerte ufficiali."))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setAutoCancel(true)
            .setContentIntent(openApp())
            .build();
        // The id's hash is the notification id, so a higher level of the same alert replaces its
        // earlier notification rather than adding another.
        try { NotificationManagerCompat.from(this).notify(id.hashCode(), notification); }
        catch (SecurityException ignored) { /* Segnalazione non concessa dall'utente. */ }
    }

    private void updateStatus(String title, String text) {
        // Reusing STATUS_ID replaces the foreground notification in place, and setOnlyAlertOnce
        // keeps these updates silent.
        try { NotificationManagerCompat.from(this).notify(STATUS_ID, statusNotification(title, text)); }
        catch (SecurityException ignored) { /* Il servizio resta attivo anche senza notifica. */ }
    }

    private Notification statusNotification(String title, String text) {
        return new NotificationCompat.Builder(this, CHANNEL_STATUS)
            .setSmallIcon(R.drawable.ic_stat_iris)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(openApp())
            .build();
    }

    private PendingIntent openApp() {
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward instead of stacking a
        // new one.
        Intent intent = new Intent(this, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with UPDATE_CURRENT makes every notification share one PendingIntent; an
        // explicit mutability flag is required from Android 12.
        return PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    /**
     * Sends body as UTF-8 JSON and returns the reply parsed as a JSON object. A non-2xx code
     * throws with a message such as "HTTP 503", and a reply that is not a JSON object throws while
     * parsing; check catches both.
     */
    private static JSONObject post(String address, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setRequestMethod("POST");
        // 15 s to connect and 20 s per read bound how long a stuck request can hold the single
        // network thread.
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        try (OutputStream output = connection.getOutputStream()) {
            output.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            connection.disconnect();
            // Locale.ROOT keeps the code in ASCII digits whatever the device language.
            throw new IllegalStateException(String.format(Locale.ROOT, "HTTP %d", code));
        }
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream response = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            // The whole body is buffered in 8 KiB chunks before parsing.
            for (int read; (read = input.read(chunk)) != -1; ) response.write(chunk, 0, read);
            return new JSONObject(response.toString(StandardCharsets.UTF_8.name()));
        } finally {
            connection.disconnect();
        }
    }
}
