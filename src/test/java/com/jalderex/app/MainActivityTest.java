/*
 * Robolectric tests of MainActivity, started through TestApp. They check that the bridge registers
 * both plugins and loads its local URL, and that the bundled page calls Presence.capture. They
 * also check that window insets become content padding, that every generated R field matches the
 * identifier the resources resolve, and that AppSettings.open starts this package's settings page.
 */
package com.jalderex.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsCompat.Type;

import com.getcapacitor.Bridge;

import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithThePageAndBothPlugins() throws Exception {
        MainActivity activity = TestApp.start();
        Bridge bridge = activity.getBridge();
        assertNotNull(bridge.getPlugin("Presence"));
        assertNotNull(bridge.getPlugin("AppSettings"));
        // The web view's last loaded URL must be the bridge's own local URL.
        assertEquals(bridge.getLocalUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("public/index.html")) {
            // Only checks that the page's source text contains the capture call.
            assertTrue(new String(page.readAllBytes(), UTF_8).contains("call('Presence', 'capture')"));
        }
    }

    @Test
    public void padsTheContentWithTheStatusBarAndTheLargerOfKeyboardAndNavigationBar() {
        View content = TestApp.start().findViewById(android.R.id.content);
        WindowInsetsCompat.Builder insets = new WindowInsetsCompat.Builder()
                .setInsets(Type.statusBars(), Insets.of(0, 40, 0, 0))
                .setInsets(Type.navigationBars(), Insets.of(0, 0, 0, 30));
        // The insets must not be consumed, so views below content still receive them.
        assertFalse(ViewCompat.dispatchApplyWindowInsets(content, insets.build()).isConsumed());
        // With no keyboard shown, the top is the 40 px status bar and the bottom the 30 px
        // navigation bar.
        assertEquals(40, content.getPaddingTop());
        assertEquals(30, content.getPaddingBottom());

        // With a 300 px keyboard the bottom takes the larger value, 300 rather than 30, while the
        // top stays 40.
        ViewCompat.dispatchApplyWindowInsets(content, insets.setInsets(Type.ime(), Insets.of(0, 0, 0, 300)).build());
        assertEquals(40, content.getPaddingTop());
        assertEquals(300, content.getPaddingBottom());
    }

    @Test
    public void everyFieldOfRNamesItsResource() throws Exception {
        MainActivity activity = TestApp.start();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // Style field names in R have underscores where the style names have dots, so the
                // dots are restored before the lookup by name.
                String name = type == R.style.class ? field.getName().replace('_', '.') : field.getName();
                // On a mismatch, the message names the resource as type/name.
                assertEquals(type.getSimpleName() + "/" + name, field.getInt(null),
                        activity.getResources().getIdentifier(name, type.getSimpleName(), activity.getPackageName()));
            }
        }
    }

    @Test
    public void appSettingsOpensThisAppsPageInTheSystemSettings() throws Exception {
        MainActivity activity = TestApp.start();
        assertTrue(TestApp.call(activity, "AppSettings", "open").getBoolean("success"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The data URI is package: followed by the app's package name.
        assertEquals(Uri.parse("package:com.jalderex.app"), started.getData());
    }
}
