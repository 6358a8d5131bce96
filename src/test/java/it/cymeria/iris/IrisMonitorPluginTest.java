/*
 * Checks the IrisMonitor plugin's methods as the page calls them, through a new Host for each
 * test: status, start with granted, refused and partly refused permissions, stop, resuming on load
 * and the settings screens. Preferences and permissions are set before launch, since the plugin
 * reads them when it loads. Each test then asserts on the reply's data and on whether the Host
 * holds a service.
 */
package it.cymeria.iris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IrisMonitorPluginTest {
    /**
     * JUnit makes a new instance for every test method, so each test starts from its own Host.
     */
    private final Host host = new Host();

    private JSObject data(JSObject reply) throws Exception {
        // On a failed reply, the whole reply becomes the assertion message.
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getJSObject("data");
    }

    private void grant(String... permissions) {
        // Granted up front, the permissions need no prompt, so the call's reply comes back at
        // once.
        shadowOf(host.app).grantPermissions(permissions);
    }

    @Test
    public void statusNestsTheStoredFixAndCheck() throws Exception {
        // The stored fix and check are JSON strings; status returns them as nested objects, which
        // the last two assertions read.
        IrisMonitorService.prefs(host.app).edit().putBoolean("enabled", true)
            .putString("lastFix", "{\"latitude\":40.7}").putString("lastCheck", "{\"onIsland\":true}").apply();
        JSObject status = data(host.launch().call("status", null));
        assertFalse(status.getBoolean("running"));
        assertTrue(status.getBoolean("enabled"));
        assertTrue(status.getBoolean("notifications"));
        // With no location permission granted or refused yet, the plugin reports "prompt".
        assertEquals("prompt", status.getString("location"));
        assertEquals(40.7, status.getJSObject("lastFix").getDouble("latitude"), 0);
        assertTrue(status.getJSObject("lastCheck").getBoolean("onIsland"));
    }

    @Test
    public void startStoresAnHttpsBaseAndStartsTheService() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        JSObject status = data(host.launch().call("start", "{\"apiBase\":\"https://alerts.test\"}"));
        assertTrue(status.getBoolean("running"));
        assertTrue(status.getBoolean("enabled"));
        assertEquals("precise", status.getString("location"));
        assertEquals("https://alerts.test", IrisMonitorService.prefs(host.app).getString("apiBase", null));
        assertNotNull(host.service);
        assertTrue(IrisMonitorService.running);
    }

    @Test
    public void refusedLocationRejectsAndIsReportedAsDenied() throws Exception {
        host.launch();
        // The null reply means a permission prompt is waiting; the refusal below settles the call.
        assertNull(host.call("start", "{\"apiBase\":\"http://alerts.test\"}"));
        JSObject reply = host.answer(false);
        assertFalse(reply.getBoolean("success"));
        assertTrue(reply.getJSObject("error").getString("message").contains("Permesso posizione"));
        // After the refusal, no base is stored and no service was started.
        assertNull(IrisMonitorService.prefs(host.app).getString("apiBase", null));
        assertNull(host.service);
        assertEquals("denied", data(host.call("status", null)).getString("location"));
    }

    @Test
    public void refusedNotificationsStillStartWithApproximateLocation() throws Exception {
        // Only approximate location is granted, so the prompt that start raises is refused by
        // answer(false), which also turns notifications off.
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertNull(host.launch().call("start", null));
        JSObject status = data(host.answer(false));
        assertTrue(status.getBoolean("running"));
        assertFalse(status.getBoolean("notifications"));
        assertEquals("approximate", status.getString("location"));
        assertNotNull(host.service);
    }

    @Test
    public void stopClearsEnabledAndStopsTheService() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // The reply to stop already reflects the stop, because settle ran the stop request before
        // the reply was read.
        host.launch().call("start", null);
        JSObject status = data(host.call("stop", null));
        assertFalse(status.getBoolean("running"));
        assertFalse(status.getBoolean("enabled"));
        assertNull(host.service);
        assertFalse(IrisMonitorService.running);
    }

    @Test
    public void loadCreatesTheChannelsAndResumesEnabledMonitoring() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // With enabled stored and location granted, launching alone starts the service, without
        // any call.
        IrisMonitorService.prefs(host.app).edit().putBoolean("enabled", true).apply();
        host.launch();
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("iris-monitor"));
        assertNotNull(manager.getNotificationChannel("iris-alerts"));
        assertNotNull(host.service);
    }

    @Test
    public void settingsOpenTheAppsNotificationAndDetailsScreens() throws Exception {
        host.launch().call("openNotificationSettings", null);
        // started collects every activity, so the newest one is the screen just opened.
        Intent notifications = host.started.get(host.started.size() - 1);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals("it.cymeria.iris", notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        host.call("openAppSettings", null);
        Intent details = host.started.get(host.started.size() - 1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:it.cymeria.iris", details.getDataString());
    }
}
