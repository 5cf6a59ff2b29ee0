/*
 * Robolectric tests of the presence plugin. Each capture goes through the page bridge with the
 * camera granted, then plays the GL thread itself: it calls the renderer callbacks directly and
 * queues a frame in Device.frames before each draw. The tests cover a satisfied capture, the time
 * limit ending as timeout or tracking_lost, an unsupported device and a refused permission.
 * Device's static flags are shared between tests, so each test sets them back right after use.
 */
package com.jalderex.app.presence;

import static com.jalderex.app.presence.PresenceRecorderTest.CLOUD;
import static com.jalderex.app.presence.PresenceRecorderTest.LOST;
import static com.jalderex.app.presence.PresenceRecorderTest.TRACKING;
import static com.jalderex.app.presence.PresenceRecorderTest.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.google.ar.core.Device;
import com.google.ar.core.Frame;
import com.jalderex.app.MainActivity;
import com.jalderex.app.TestApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PresencePluginTest {
    private final MainActivity activity = TestApp.start();

    /** The page calls Presence.capture(); the test plays the GL thread over the frames. */
    private JSONObject capture(Frame... frames) throws Exception {
        // Granted up front, so capture skips the permission request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ViewGroup content = activity.findViewById(android.R.id.content);
        int views = content.getChildCount();
        TestApp.call(activity, "Presence", "capture");
        // TestApp.call runs the queued UI work, so start has added both views by this point.
        assertEquals("camera view and overlay", views + 2, content.getChildCount());
        PresencePlugin plugin = (PresencePlugin) activity.getBridge().getPlugin("Presence").getInstance();
        // The plugin does not use the GL10 or EGLConfig arguments, so null is passed.
        plugin.onSurfaceCreated(null, null);
        // A 640x480 surface matches the frames' image size, so view pixels and image pixels
        // coincide.
        plugin.onSurfaceChanged(null, 640, 480);
        for (Frame frame : frames) {
            // Each frame is queued just before the draw that takes it through Session.update.
            Device.frames.add(frame);
            plugin.onDrawFrame(null);
        }
        // Runs finish's UI-thread work: closing the session and removing the views.
        TestApp.settle();
        assertEquals("views removed", views, content.getChildCount());
        return TestApp.answer(activity).getJSONObject("data");
    }

    @Test
    public void cameraMovingSidewaysInFrontOfTheCloudEndsOk() throws Exception {
        Frame[] frames = new Frame[45];
        for (int n = 0; n < 45; n++) {
            // Camera x starts at -0.2 m and moves by 0.4/49 m per frame, so after 45 frames its
            // span is 0.4 * 44 / 49 = 0.3592 m, the expected baseline.
            frames[n] = frame(n, TRACKING, -0.2f + 0.4f * n / 49, CLOUD);
        }
        JSONObject result = capture(frames);
        assertEquals("ok", result.getString("status"));
        assertEquals("AUTOMATIC", result.getJSONObject("ar").getString("depthMode"));
        JSONObject capture = result.getJSONObject("capture");
        // The recorder becomes satisfied on the 45th tracked frame, so the last frame ends the
        // capture as ok.
        assertEquals(45, capture.getInt("frames"));
        assertEquals(0.3592, capture.getDouble("baselineM"), 1e-4);
        assertEquals(300, capture.getJSONArray("points").length());
        JSONObject keyframe = capture.getJSONObject("keyframe");
        assertEquals(500, keyframe.getDouble("fx"), 0);
        // Index 12 of the column-major pose is translation x, here the camera x of frame 30, the
        // 31st tracked frame.
        assertEquals(-0.2 + 0.4 * 30 / 49, keyframe.getJSONArray("pose").getDouble(12), 1e-6);
        // These are the box corners in image pixels; with the image and the view both 640x480 they
        // equal the view's box.
        assertEquals("[64,132,576,132,64,348,576,348]", keyframe.getJSONArray("boxImage").toString());
    }

    @Test
    public void timeLimitEndsWithTimeoutOrTrackingLost() throws Exception {
        // Without depth support, start picks DISABLED; the flag is restored before any assertion
        // can fail.
        Device.depthSupported = false;
        // Frame 1850 comes 1850 * 33 = 61050 ms after frame 0, past the 60000 ms limit.
        JSONObject usable = capture(frame(0, TRACKING, 0, CLOUD), frame(1850, TRACKING, 0.1f, CLOUD));
        Device.depthSupported = true;
        assertEquals("timeout", usable.getString("status"));
        assertEquals("DISABLED", usable.getJSONObject("ar").getString("depthMode"));

        // Tracking is lost on 2 of the 3 frames after it started, too many for trackingUsable, so
        // the time limit gives tracking_lost.
        JSONObject lost = capture(frame(0, TRACKING, 0, CLOUD), frame(1, LOST, 0, CLOUD), frame(1850, LOST, 0, CLOUD));
        assertEquals("tracking_lost", lost.getString("status"));
        assertEquals(2, lost.getJSONObject("capture").getInt("lostFrames"));
    }

    @Test
    public void unsupportedDeviceResolvesAtOnceWithoutCapture() throws Exception {
        Device.arSupported = false;
        // No permission has been granted, yet the call is answered, because the availability check
        // comes first.
        JSONObject result = TestApp.call(activity, "Presence", "capture").getJSONObject("data");
        Device.arSupported = true;
        assertEquals("unsupported", result.getString("status"));
        assertEquals("UNSUPPORTED_DEVICE_NOT_CAPABLE", result.getJSONObject("ar").getString("availability"));
        // The empty recorder's result carries no capture object.
        assertFalse(result.has("capture"));
    }

    @Test
    public void refusedCameraPermissionRejectsTheCall() throws Exception {
        // Permission is not granted here, so capture asks for it instead of starting.
        TestApp.call(activity, "Presence", "capture");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Answers the request as denied, which reaches cameraPermission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        TestApp.settle();
        JSONObject answer = TestApp.answer(activity);
        assertFalse(answer.getBoolean("success"));
        assertTrue(answer.getJSONObject("error").getString("message").contains("Camera permission"));
    }
}
