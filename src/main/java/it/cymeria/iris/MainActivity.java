/*
 * Hosts the Capacitor web view, registers the monitoring plugin, and makes the back button walk
 * the web view's history before leaving the activity.
 */
package it.cymeria.iris;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which builds the bridge that loads registered plugins.
        registerPlugin(IrisMonitorPlugin.class);
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Il pulsante fisico segue prima la cronologia della WebView
                // e chiude l'activity solo quando non c'è altro da tornare.
                WebView webView = getBridge() != null ? getBridge().getWebView() : null;
                if (webView != null && webView.canGoBack()) webView.goBack();
                else {
                    // Disabling this callback for one dispatch lets default back handling close
                    // the activity; re-enabling keeps it for later presses.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
    }
}
