/*
 * Replaces getInstance under Robolectric with a controller whose settings are null and which
 * ignores any client it is given.
 */
package com.jalderex.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host stand-in: Robolectric has no ServiceWorkerController, which the Capacitor bridge sets up. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            // Drops the client, so nothing is delivered to it.
            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
