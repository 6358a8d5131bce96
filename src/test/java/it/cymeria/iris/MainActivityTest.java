/*
 * Checks MainActivity through a launched Host: that the bridge registers the IrisMonitor plugin
 * and serves the app's own page at its local address, and that back first steps through the
 * WebView's history and only then finishes the activity.
 */
package it.cymeria.iris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchBringsUpTheBridgeWithThePluginAndLoadsThePage() throws Exception {
        Host host = new Host().launch();
        assertNotNull(host.activity.getBridge().getPlugin("IrisMonitor"));
        String url = shadowOf(host.webView()).getLastLoadedUrl();
        assertEquals("https://localhost", url);
        // The page that the bridge serves at that address is the app's, with Capacitor's script in it.
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url + "/"); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        String page = new String(
            host.activity.getBridge().getLocalServer().shouldInterceptRequest(request).getData().readAllBytes(),
            StandardCharsets.UTF_8
        );
        assertTrue(page.contains("<title>IRIS</title>"));
        assertTrue(page.contains("androidBridge"));
    }

    @Test
    public void backFollowsTheWebViewHistoryThenClosesTheActivity() {
        Host host = new Host().launch();
        // launch already put the loaded page in history, so there are now two entries: the first
        // back returns to the page, and the second finds none and finishes the activity.
        shadowOf(host.webView()).pushEntryToHistory("https://localhost/info");
        host.activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("https://localhost", host.webView().getUrl());
        assertFalse(host.activity.isFinishing());
        host.activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(host.activity.isFinishing());
    }
}
