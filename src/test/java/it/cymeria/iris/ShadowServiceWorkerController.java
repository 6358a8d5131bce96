/*
 * A Robolectric shadow that replaces only the static getInstance; the rest of
 * ServiceWorkerController is left alone.
 */
package it.cymeria.iris;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part: Robolectric has no WebView provider, so ServiceWorkerController.getInstance() throws.
 * This gives the bridge a controller that accepts its client and does nothing with it.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        // Every call returns a new anonymous controller, so callers never share one.
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
