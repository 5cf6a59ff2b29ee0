/*
 * Unit tests of PresenceRecorder, fed frames through a Session that takes them from Device.frames.
 * They cover when the recorder is satisfied, how progress moves, how lost frames count, which
 * points count as in the box, when the keyframe is taken and how wide its image may be. frame
 * builds a 640x480 pinhole camera at (x, 0, 0), and feed queues that frame so session.update
 * returns it.
 */
package com.jalderex.app.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.ar.core.CameraIntrinsics;
import com.google.ar.core.Device;
import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PresenceRecorderTest {
    static final TrackingState TRACKING = TrackingState.TRACKING;
    /**
     * PAUSED serves as the lost state.
     */
    static final TrackingState LOST = TrackingState.PAUSED;
    /** 100 points 2 m down -Z, 0.6 m wide and 0.2 m high. */
    static final float[] CLOUD = new float[400];

    static {
        for (int i = 0; i < 100; i++) {
            // The cloud has ten columns from -0.3 to 0.3 m and ten rows from -0.1 to 0.1 m; each
            // point's fourth value stays 0.
            CLOUD[i * 4] = -0.3f + 0.6f * (i % 10) / 9f;
            CLOUD[i * 4 + 1] = -0.1f + 0.2f * (i / 10) / 9f;
            CLOUD[i * 4 + 2] = -2f;
        }
    }

    private final Session session = new Session(RuntimeEnvironment.getApplication());
    private final PresenceRecorder recorder = new PresenceRecorder();

    /**
     * Frame n, 33 ms apart, with the camera at (x, 0, 0) looking down -Z at a 640x480 image (f = 500 px). In a
     * view of the same size the guide box is 64..576 x 132..348 px.
     */
    static Frame frame(int n, TrackingState state, float x, float... cloud) {
        // Point ids are 0..count-1, one for every four floats.
        int[] ids = new int[cloud.length / 4];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = i;
        }
        // Timestamps are in nanoseconds starting at 1 s, so frame n comes n * 33 ms after frame 0;
        // the rotation is the identity quaternion.
        return new Frame(1_000_000_000L + n * 33_000_000L, state, new Pose(new float[] {x, 0, 0}, new float[] {0, 0, 0, 1}),
                new CameraIntrinsics(new float[] {500, 500}, new float[] {320, 240}, new int[] {640, 480}), cloud, ids);
    }

    private void feed(PresenceRecorder recorder, Frame frame) {
        // The display geometry equals the image size, so view pixels and image pixels coincide.
        session.setDisplayGeometry(0, 640, 480);
        Device.frames.add(frame);
        recorder.onFrame(session.update(), 640, 480);
    }

    @Test
    public void satisfiedNeedsFramesPointsBaselineAndKeyframeTogether() {
        PresenceRecorder onePoint = new PresenceRecorder();
        for (int n = 0; n < 44; n++) {
            // Camera x sweeps from 0 to 0.4 m in 43 steps; the one-point recorder gets the same
            // motion with a single point at the centre.
            feed(recorder, frame(n, TRACKING, 0.4f * n / 43, CLOUD));
            feed(onePoint, frame(n, TRACKING, 0.4f * n / 43, 0, 0, -2, 1));
        }
        assertEquals(100, recorder.pointsInBox());
        assertFalse("44 tracked frames", recorder.satisfied());
        // The 45th tracked frame satisfies the recorder with the full cloud, but not the one with
        // a single point, which had the same frames and baseline.
        feed(recorder, frame(44, TRACKING, 0.4f, CLOUD));
        feed(onePoint, frame(44, TRACKING, 0.4f, 0, 0, -2, 1));
        assertTrue(recorder.satisfied());
        assertFalse("1 point", onePoint.satisfied());

    }

    @Test
    public void progressIsTheWeakerRatioAndNeverGoesBack() {
        feed(recorder, frame(0, TRACKING, 0, CLOUD));
        feed(recorder, frame(1, TRACKING, 0.175f, CLOUD));
        assertEquals(0.5f, recorder.progress(), 1e-3f);
        // At x = 3 m the cloud leaves the box, yet progress holds at 0.5.
        feed(recorder, frame(2, TRACKING, 3, CLOUD));
        assertEquals(0, recorder.pointsInBox());
        assertEquals(0.5f, recorder.progress(), 1e-3f);
        feed(recorder, frame(3, TRACKING, 0, CLOUD));
        assertEquals(0.99f, recorder.progress(), 0f);
    }

    @Test
    public void lostFramesCountOnceTrackingStartedAndUpToThirtyPercentIsUsable() {
        // This frame comes before any tracking, so it is not counted as lost.
        feed(recorder, frame(0, LOST, 0, CLOUD));
        for (int n = 1; n <= 10; n++) {
            feed(recorder, frame(n, n <= 7 ? TRACKING : LOST, 0, CLOUD));
        }
        // Frames 8..10 make 3 lost of 10 counted frames, 30%, which is still usable.
        assertTrue("3 lost of 10", recorder.trackingUsable());
        feed(recorder, frame(11, LOST, 0, CLOUD));
        // 4 of 11 is about 36%.
        assertFalse("4 lost of 11", recorder.trackingUsable());
        // Elapsed time counts from frame 0, the uncounted lost frame: 11 * 33 = 363 ms.
        assertEquals(363, recorder.elapsedMs(1_000_000_000L + 11 * 33_000_000L));
    }

    @Test
    public void countsPointsProjectedIntoTheBoxAtUsableDepth() {
        feed(recorder, frame(0, TRACKING, 0,
                0, 0, -2, 1, // centre
                0.9f, 0, -2, 1, // u = 545
                1.1f, 0, -2, 1, // u = 595, right of the box
                0, 0.5f, -2, 1, // v = 115, above it
                0, -0.4f, -2, 1, // v = 340
                0, 0, -0.1f, 1, // too near
                0, 0, -11, 1, // too far
                0, 0, 2, 1, // behind
                Float.NaN, 0, -2, 1));
        // At 2 m depth, u = 320 + 500x/2 and v = 240 - 500y/2; only the centre, u = 545 and v =
        // 340 fall inside 64..576 by 132..348, and the NaN point is not counted.
        assertEquals(3, recorder.pointsInBox());
    }

    @Test
    public void keyframeIsTakenOnTrackedFrames1And16And31() throws Exception {
        // A lost first frame takes no keyframe.
        feed(recorder, frame(0, LOST, -1, CLOUD));
        assertFalse(recorder.hasKeyframe());
        for (int n = 1; n <= 40; n++) {
            feed(recorder, frame(n, TRACKING, n / 100f, CLOUD));
            JSONArray pose = recorder.buildResult("ok", "AUTOMATIC", "SUPPORTED_INSTALLED", 0)
                    .getJSONObject("capture").getJSONObject("keyframe").getJSONArray("pose");
            // The keyframe's translation x is n/100 of the frame it came from: 0.01, then 0.16
            // from n = 16, then 0.31 from n = 31.
            assertEquals((n >= 31 ? 31 : n >= 16 ? 16 : 1) / 100.0, pose.getDouble(12), 1e-6);
        }
    }

    @Test
    public void keyframeEdgeStaysWithin1280Pixels() throws Exception {
        // A 1920x1080 image at timestamp 0, with every point id 0.
        feed(recorder, new Frame(0, TRACKING, new Pose(new float[3], new float[] {0, 0, 0, 1}),
                new CameraIntrinsics(new float[] {500, 500}, new float[] {960, 540}, new int[] {1920, 1080}), CLOUD, new int[100]));
        // The keyframe image is at most 1280 px wide, though the camera image is 1920 px wide.
        assertTrue(recorder.buildResult("ok", "AUTOMATIC", "SUPPORTED_INSTALLED", 0)
                .getJSONObject("capture").getJSONObject("keyframe").getInt("width") <= 1280);
    }
}
