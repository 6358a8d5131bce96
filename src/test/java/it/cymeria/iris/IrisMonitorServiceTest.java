/*
 * Tests IrisMonitorService against a local HTTPS server that plays the alerts API, started before
 * each test and stopped after it. startService grants permissions, writes enabled and apiBase, and
 * starts the service through the Host. Fixes and passing minutes then drive checks that post to
 * /api/location-alerts. Tests steer the server through status and answer and read what it received
 * in posted. Results are read from the stored preferences and from notification 1001. The tests
 * cover the foreground start, provider choice, fix selection, check timing, failure texts and
 * alert notifications.
 */
package it.cymeria.iris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IrisMonitorServiceTest {
    /**
     * Fine location plus notification permission, enough for the service to run fully.
     */
    private static final String[] GRANTED = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS};
    private final Host host = new Host();
    /** The local alerts server (its key is the one the JVM trusts): its next answer, and what was posted. */
    private final List<String> posted = new ArrayList<>();
    /**
     * Volatile, because the server's thread reads status and answer while the test thread changes
     * them; by default the server answers off the island with no alerts.
     */
    private volatile int status = 200;
    private volatile String answer = "{\"onIsland\":false,\"alerts\":[]}";
    private HttpsServer server;

    @Before
    public void startServer() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The file named by javax.net.ssl.trustStore is read as a PKCS12 key store; it must hold a
        // private key under the same password, or loading or init throws.
        try (FileInputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are given; the default trust and randomness are used, and clients
        // present no certificate.
        context.init(factory.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port; startService reads it back from the server's
        // address.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/api/location-alerts", exchange -> {
            synchronized (posted) { // a test that holds the list holds the answer back
                posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                // The length is sent up front, and the body is written in the same locked block as
                // the recording.
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Starts the service as Android does once the plugin has asked for it. */
    private IrisMonitorService startService(boolean enabled, String... permissions) {
        // Permissions and preferences are in place before the start request, so the service sees
        // them on its first start.
        shadowOf(host.app).grantPermissions(permissions);
        IrisMonitorService.prefs(host.app).edit().putBoolean("enabled", enabled)
            .putString("apiBase", "https://localhost:" + server.getAddress().getPort()).apply();
        host.app.startForegroundService(new Intent(host.app, IrisMonitorService.class));
        host.settle();
        // Null when the service stopped itself during settle.
        return host.service == null ? null : host.service.get();
    }

    private String lastFix() {
        // An empty string when no fix is stored, so contains works without a null check.
        return IrisMonitorService.prefs(host.app).getString("lastFix", "");
    }

    /** The status notification's title or text. */
    private String status(String field) {
        // Reads the current notification with id 1001, whose extras hold the status title and
        // text.
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(1001).extras.getString(field);
    }

    private int alertsNotified() {
        int count = 0;
        for (StatusBarNotification shown : host.newNotifications()) {
            // Consumes the new notifications, so each call counts only alerts posted since the
            // previous one.
            if (shown.getNotification().getChannelId().equals("iris-alerts")) count += 1;
        }
        return count;
    }

    @Test
    public void monitoringGoesForegroundListensToEnabledProvidersAndUsesACachedFix() {
        // With the network provider off, only GPS should get a location request.
        shadowOf(host.locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // A five-minute-old cached GPS fix; the assertion expects the service to store it as
        // lastFix on start.
        shadowOf(host.locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, Host.location(40.74, 13.9, 20, 5 * 60_000L));
        IrisMonitorService service = startService(true, GRANTED);
        assertEquals("iris-monitor", shadowOf(service).getLastForegroundNotification().getChannelId());
        assertEquals(1, shadowOf(host.locations).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertEquals(0, shadowOf(host.locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
        assertTrue(lastFix().contains("40.74"));
    }

    @Test
    public void aFixChecksTheServerAndNotifiesTheActiveAlertThenEveryTenMinutes() {
        answer = "{\"onIsland\":true,\"stations\":[{\"name\":\"Forio\"}],\"alerts\":[{\"id\":\"a\",\"level\":1,\"active\":true,\"title\":\"Pioggia\"}]}";
        startService(true, GRANTED);
        // Takes the notifications posted at start, so the count below covers only the check's
        // alerts.
        host.newNotifications();
        host.fix(40.74, 13.9, 10);
        // The body carries only the latitude and longitude; the accuracy is not sent.
        assertEquals(List.of("{\"latitude\":40.74,\"longitude\":13.9}"), posted);
        assertEquals(answer, IrisMonitorService.prefs(host.app).getString("lastCheck", null));
        assertEquals(1, alertsNotified());
        assertEquals("Attenzione: Pioggia", status(Notification.EXTRA_TITLE));
        assertEquals("Pluviometro di riferimento: Forio", status(Notification.EXTRA_TEXT));
        // With no new fix, the ten minutes bring a second post, on the same fix.
        host.waitMinutes(10);
        assertEquals(2, posted.size());
    }

    @Test
    public void anAnswerThatArrivesAfterMonitoringStoppedShowsNothing() {
        answer = "{\"alerts\":[{\"id\":\"a\",\"level\":1,\"active\":true}]}";
        IrisMonitorService service = startService(true, GRANTED);
        // Holding the list stalls the server's handler, so the check started here is still in
        // flight when the service is destroyed.
        synchronized (posted) {
            service.onLocationChanged(Host.location(40.74, 13.9, 10, 0));
            host.service.destroy();
            host.newNotifications();
        }
        Host.drainNetwork(service);
        // Runs anything the late answer posted to the main looper; the assertion is that none of
        // it became a notification.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.newNotifications().isEmpty());
    }

    @Test
    public void tappingANotificationOpensTheApp() throws Exception {
        // The foreground notification's tap action is sent; the activity it starts is the first
        // entry, since the Host was never launched.
        shadowOf(startService(true, GRANTED)).getLastForegroundNotification().contentIntent.send();
        host.settle();
        assertEquals(MainActivity.class.getName(), host.started.get(0).getComponent().getClassName());
    }

    @Test
    public void theServiceStopsWhenDisabledOrWithoutLocation() {
        assertNull(startService(false, GRANTED));
        // The first start granted fine location and it stays granted, so it is denied explicitly
        // before the second start.
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertNull(startService(true));
        assertTrue(!IrisMonitorService.running && posted.isEmpty());
    }

    @Test
    public void onlyAFixThatIsBothOlderAndLessPreciseIsDropped() {
        IrisMonitorService service = startService(true, GRANTED);
        service.onLocationChanged(Host.location(40.70, 13.9, 20, 0));
        // Worse accuracy (50 against 20) and a minute older, so it is dropped, and lastFix keeps
        // 40.70, stored as "40.7,".
        service.onLocationChanged(Host.location(40.71, 13.9, 50, 60_000L));
        assertTrue(lastFix().contains("40.7,"));
        // Also a minute older but more precise (5), so it replaces the stored fix.
        service.onLocationChanged(Host.location(40.72, 13.9, 5, 60_000L));
        assertTrue(lastFix().contains("40.72"));
    }

    @Test
    public void checksWithoutARecentFixOrAReachableServerSayWhy() {
        startService(true, GRANTED);
        // After ten minutes with no fix, the check posts nothing and says alerts are suspended.
        host.waitMinutes(10);
        assertTrue(status(Notification.EXTRA_TEXT).startsWith("Avvisi sospesi") && posted.isEmpty());
        host.fix(40.74, 13.9, 10);
        String lastCheck = IrisMonitorService.prefs(host.app).getString("lastCheck", null);
        status = 500;
        // The 500 shows the server error and leaves the previous lastCheck in place.
        host.waitMinutes(10);
        assertTrue(status(Notification.EXTRA_TEXT).startsWith("Server non raggiungibile"));
        assertEquals(lastCheck, IrisMonitorService.prefs(host.app).getString("lastCheck", null));
        host.waitMinutes(20);
        int checks = posted.size();
        host.waitMinutes(10);
        // By now the fix from minute 10 is forty minutes old, so checks stop posting and the
        // suspended text returns.
        assertTrue(status(Notification.EXTRA_TEXT).startsWith("Avvisi sospesi"));
        assertEquals(checks, posted.size());
    }

    @Test
    public void alertsNotifyWhenTheirLevelRisesAndTheStatusNamesTheFirstActiveOneAndThePlace() {
        String off = "Fuori dall’isola d’Ischia: segui solo l’allerta ufficiale.";
        // Rows in order: two new alerts notify twice; a rising to level 2 notifies once while b,
        // unchanged, does not; a falling back notifies nothing and the stations are listed; an
        // inactive alert gives the idle title; a active again notifies once.
        String[][] checks = { // answer, alerts notified, status title, status text
            {"'alerts':[{'id':'a','level':1,'active':true,'title':'A'},{'id':'b','level':1,'active':true,'title':'B'}]", "2", "Attenzione: A", off},
            {"'onIsland':true,'alerts':[{'id':'a','level':2,'active':true,'title':'A'},{'id':'b','level':1,'active':true}]", "1", "Attenzione: A", "Sull’isola d’Ischia"},
            {"'onIsland':true,'stations':[{'name':'Forio'},{'name':'Ischia'}],'alerts':[{'id':'a','level':1,'active':true,'title':'A'}]",
                "0", "Attenzione: A", "Pluviometro di riferimento: Forio, Ischia"},
            {"'alerts':[{'id':'a','level':1,'active':false}]", "0", "Monitoraggio attivo · nessun superamento", off},
            {"'alerts':[{'id':'a','level':1,'active':true,'title':'A'}]", "1", "Attenzione: A", off},
        };
        startService(true, GRANTED);
        host.newNotifications();
        for (int check = 0; check < checks.length; check += 1) {
            // Single quotes become double quotes, and the row is wrapped in braces to make the
            // JSON answer.
            answer = "{" + checks[check][0].replace('\'', '"') + "}";
            // A new fix every 10 minutes keeps the position recent; the first one checks at once.
            host.fix(40.74 + check / 100.0, 13.9, 10);
            // Later rows assert after a ten-minute check has run with the row's answer.
            if (check > 0) host.waitMinutes(10);
            assertEquals(Integer.parseInt(checks[check][1]), alertsNotified());
            assertEquals(checks[check][2], status(Notification.EXTRA_TITLE));
            assertEquals(checks[check][3], status(Notification.EXTRA_TEXT));
        }
    }
}
