/*
 * Turns ARCore frames into a presence capture and its result JSON. Each call to onFrame counts
 * tracked and lost frames and tracks the largest distance from the first tracked camera position.
 * It merges the frame's point cloud into one map keyed by point id, stores a keyframe on some
 * tracked frames, and recounts how many stored points project into the guide box. satisfied,
 * progress, fillPoints and buildResult only read that shared state, apart from the maxProgress
 * ratchet. buildResult also adds the JPEG to the stored keyframe object.
 */
package com.jalderex.app.presence;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.os.Build;
import android.util.Base64;

import com.google.ar.core.Camera;
import com.google.ar.core.CameraIntrinsics;
import com.google.ar.core.Coordinates2d;
import com.google.ar.core.Frame;
import com.google.ar.core.PointCloud;
import com.google.ar.core.Pose;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.NotYetAvailableException;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decides when the presence capture is good enough and builds the result JSON.
 *
 * Every frame it feeds is tracked camera pose, the live AR point cloud and the
 * projected guide box. A keyframe (JPEG plus intrinsics) is stored every few
 * frames. Three thresholds have to be met at the same time before it claims
 * success: enough frames in tracking, enough cloud points inside the box, and
 * some parallax between the first and latest camera position.
 */
final class PresenceRecorder {
    /** Guide box size (view fractions). */
    static final float BOX_W = 0.80f;
    /**
     * Both box sizes are fractions of the view, so with BOX_W at 0.80 each side margin is 10% of
     * the view width.
     */
    static final float BOX_H = 0.45f;
    /**
     * Counts only frames in TRACKING state, not frames seen.
     */
    private static final int MIN_TRACKED_FRAMES = 45;
    private static final int ENOUGH_POINTS = 60;
    private static final float ENOUGH_BASELINE_M = 0.35f;
    /** JSON caps: at most this many points, keyframe at most 1280 px. */
    private static final int MAX_POINTS = 4000;
    /**
     * Reached only through power-of-two decode sampling, so the stored edge can fall well below
     * this cap.
     */
    private static final int KEYFRAME_MAX_EDGE = 1280;
    /**
     * Used only when the image is re-encoded after downscaling; otherwise the JPEG keeps toJpeg's
     * quality of 90.
     */
    private static final int KEYFRAME_QUALITY = 80;
    /** Store a keyframe every N tracked frames. */
    private static final int KEYFRAME_EVERY_N_FRAMES = 15;

    private int frames;
    /**
     * Grows only after the first tracked frame, so a warm-up period without tracking is not
     * counted as lost.
     */
    private int lostFrames;
    private int pointsInBox;
    private float baselineM;
    /**
     * Timestamp of the very first frame, tracked or not; zero means no frame has arrived yet.
     */
    private long startNs;

    /**
     * Translation of the first tracked frame, kept as the origin for the baseline.
     */
    private float[] startPosition;

    /** Latest world position per stable point id. */
    private final Map<Integer, float[]> points = new HashMap<>();

    /**
     * Holds only the latest keyframe; each successful capture replaces it together with
     * keyframeJpeg.
     */
    private JSONObject keyframe;
    private byte[] keyframeJpeg;

    long elapsedMs(long nowNs) {
        // Example: a start of 1,000,000,000 ns and a now of 3,500,000,000 ns gives 2500 ms.
        return startNs == 0 ? 0 : (nowNs - startNs) / 1_000_000L;
    }

    int pointsInBox() {
        return pointsInBox;
    }

    float baselineM() {
        return baselineM;
    }

    boolean hasKeyframe() {
        return keyframe != null;
    }

    /** True when every criterion holds and a keyframe exists. */
    boolean satisfied() {
        return keyframe != null
                && frames >= MIN_TRACKED_FRAMES
                && pointsInBox >= ENOUGH_POINTS
                && baselineM >= ENOUGH_BASELINE_M;
    }

    /** Fraction for the progress ring, never going backwards. */
    private float maxProgress;

    float progress() {
        // Example: 30 points gives 0.5, and a 0.7 m baseline gives 2.0. The smaller value, 0.5, is
        // the candidate, so the weaker criterion drives the ring.
        float byPoints = pointsInBox / (float) ENOUGH_POINTS;
        float byBaseline = baselineM / ENOUGH_BASELINE_M;
        maxProgress = Math.max(maxProgress, Math.min(byPoints, byBaseline));
        // Capped at 0.99 until the frame count and keyframe also pass, so the ring shows 1 only on
        // real success. maxProgress changes only when this method is called.
        return satisfied() ? 1f : Math.min(0.99f, maxProgress);
    }

    /** Fill a FloatBuffer with up to limit points (x,y,z). */
    int fillPoints(FloatBuffer out, int limit) {
        // Returns a count of points, not floats. out needs room for 3 * limit floats, and HashMap
        // iteration order decides which points are included.
        int written = 0;
        for (float[] p : points.values()) {
            if (written >= limit) {
                break;
            }
            out.put(p);
            written++;
        }
        return written;
    }

    boolean trackingUsable() {
        // Share of lost frames over the whole capture.
        int total = frames + lostFrames;
        // Example: 70 tracked and 30 lost gives exactly 0.30 and passes, while 31 lost gives about
        // 0.307 and fails.
        return frames > 0 && lostFrames / (float) total <= 0.30f;
    }

    void onFrame(Frame frame, int viewWidth, int viewHeight) {
        Camera camera = frame.getCamera();
        long timestampNs = frame.getTimestamp();
        // Zero is the not-started sentinel, so the clock starts on the first frame even if it is
        // not tracked.
        if (startNs == 0) {
            startNs = timestampNs;
        }
        if (camera.getTrackingState() != TrackingState.TRACKING) {
            if (frames > 0) {
                lostFrames++;
            }
            return;
        }
        frames++;
        Pose pose = camera.getPose();
        float[] position = pose.getTranslation();
        if (startPosition == null) {
            // Later distances are measured from this point. Because baselineM keeps the maximum,
            // moving back toward the start never lowers it.
            startPosition = position;
        }
        float dx = position[0] - startPosition[0];
        float dy = position[1] - startPosition[1];
        float dz = position[2] - startPosition[2];
        baselineM = Math.max(baselineM, (float) Math.sqrt(dx * dx + dy * dy + dz * dz));

        // frames is already incremented here, so keyframes are taken on tracked frames 1, 16, 31
        // and so on. The first tracked frame tries for one at once.
        if (frames % KEYFRAME_EVERY_N_FRAMES == 1) {
            captureKeyframe(frame, camera, pose, viewWidth, viewHeight);
        }

        // The ARCore cloud packs four floats per point (x, y, z, confidence). Keying by id
        // overwrites repeat sightings, and points that drop out of later clouds stay in the map.
        try (PointCloud cloud = frame.acquirePointCloud()) {
            FloatBuffer xyz = cloud.getPoints();
            IntBuffer ids = cloud.getIds();
            int count = xyz.remaining() / 4;
            for (int i = 0; i < count; i++) {
                int offset = i * 4;
                float x = xyz.get(offset);
                float y = xyz.get(offset + 1);
                float z = xyz.get(offset + 2);
                if (!Float.isNaN(x) && !Float.isNaN(y) && !Float.isNaN(z)) {
                    points.put(ids.get(i), new float[] {x, y, z});
                }
            }
        }

        // Recomputed each tracked frame over the whole accumulated map, not just this frame's
        // cloud.
        pointsInBox = countPointsInBox(camera, pose, boxImagePixels(frame, viewWidth, viewHeight));
    }

    /** Projected box corners in image pixels, ordered TL, TR, BL, BR. */
    private float[] boxImagePixels(Frame frame, int viewWidth, int viewHeight) {
        // Example: for a 1080x1920 view, left is 108, right 972, top 528 and bottom 1392.
        float left = viewWidth * (1f - BOX_W) / 2f;
        float right = viewWidth - left;
        float top = viewHeight * (1f - BOX_H) / 2f;
        float bottom = viewHeight - top;
        float[] out = new float[8];
        // The view and camera image can differ in size and rotation, so the transformed corners
        // need not stay in TL/TR/BL/BR screen order.
        frame.transformCoordinates2d(
                Coordinates2d.VIEW,
                new float[] {left, top, right, top, left, bottom, right, bottom},
                Coordinates2d.IMAGE_PIXELS,
                out);
        return out;
    }

    /**
     * Project every cloud point into the camera and count those whose pixel
     * lands inside the image-space box around the object.
     */
    private int countPointsInBox(Camera camera, Pose pose, float[] boxPixels) {
        CameraIntrinsics intrinsics = camera.getImageIntrinsics();
        float[] focal = intrinsics.getFocalLength();
        float[] principal = intrinsics.getPrincipalPoint();

        // Takes the axis-aligned bounds of the four transformed corners, whatever their order
        // after rotation.
        float minU = min4(boxPixels[0], boxPixels[2], boxPixels[4], boxPixels[6]);
        float maxU = max4(boxPixels[0], boxPixels[2], boxPixels[4], boxPixels[6]);
        float minV = min4(boxPixels[1], boxPixels[3], boxPixels[5], boxPixels[7]);
        float maxV = max4(boxPixels[1], boxPixels[3], boxPixels[5], boxPixels[7]);

        // World to camera = inverse of the camera pose.
        Pose worldToCamera = pose.inverse();

        int inside = 0;
        for (float[] point : points.values()) {
            float[] local = worldToCamera.transformPoint(point);
            float depth = -local[2]; // ARCore looks down -Z
            // Points behind the camera get a negative depth and are dropped along with those
            // nearer than 0.2 m or beyond 10 m.
            if (depth < 0.2f || depth > 10f) {
                continue;
            }
            // Pinhole projection with v negated, because camera y points up while image rows grow
            // downward. Example: local (0.1, 0, -1) with fx 500 and cx 320 gives u = 370.
            float u = local[0] / depth * focal[0] + principal[0];
            float v = -local[1] / depth * focal[1] + principal[1];
            if (u >= minU && u <= maxU && v >= minV && v <= maxV) {
                inside++;
            }
        }
        return inside;
    }

    private void captureKeyframe(Frame frame, Camera camera, Pose pose, int viewWidth, int viewHeight) {
        try (Image image = frame.acquireCameraImage()) {
            int width = image.getWidth();
            int height = image.getHeight();
            // Encoded at the full camera image size first; the sampled decode below only shrinks
            // it.
            byte[] jpeg = toJpeg(image);
            // Downscale if needed by decoding with a sample size, then the
            // intrinsics are scaled by the same factor.
            int sample = 1;
            // For a 1920 px edge, sample becomes 2 and the decoded edge is 960.
            while (Math.max(width, height) / sample > KEYFRAME_MAX_EDGE) {
                sample *= 2;
            }
            float scale = 1f;
            if (sample > 1) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sample;
                // If decoding fails, the full-size JPEG is kept with scale 1, so width, height and
                // intrinsics still agree.
                Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
                if (bitmap != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, KEYFRAME_QUALITY, out);
                    jpeg = out.toByteArray();
                    // Scale comes from the decoded width rather than 1 / sample, so any rounding
                    // by the decoder is reflected in the intrinsics.
                    scale = bitmap.getWidth() / (float) width;
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                    bitmap.recycle();
                }
            }

            // Intrinsics describe the full CPU image and are multiplied by scale. Example: fx 1000
            // at scale 0.5 is stored as 500.
            CameraIntrinsics intrinsics = camera.getImageIntrinsics();
            float[] focal = intrinsics.getFocalLength();
            float[] principal = intrinsics.getPrincipalPoint();
            float[] box = boxImagePixels(frame, viewWidth, viewHeight);
            float[] matrix = new float[16];
            // Pose.toMatrix writes a column-major 4x4 camera-to-world matrix, stored at 6
            // decimals.
            pose.toMatrix(matrix, 0);

            JSONObject kf = new JSONObject();
            kf.put("width", width);
            kf.put("height", height);
            kf.put("fx", focal[0] * scale);
            kf.put("fy", focal[1] * scale);
            kf.put("cx", principal[0] * scale);
            kf.put("cy", principal[1] * scale);
            kf.put("pose", floats(matrix, 1f, 6));
            kf.put("boxImage", floats(box, scale, 2));
            // Both fields are assigned only after every put succeeds, so a JSONException leaves
            // the previous keyframe pair intact.
            this.keyframe = kf;
            this.keyframeJpeg = jpeg;
        } catch (NotYetAvailableException | JSONException ignored) {
            // Try again on the next frame.
        }
    }

    /** Final result object. */
    JSONObject buildResult(String status, String depthMode, String availability, long durationMs)
            throws JSONException {
        // The device and ar sections are always present. The capture section appears only once a
        // keyframe exists, however many frames were tracked.
        JSONObject result = new JSONObject();
        result.put("status", status);

        JSONObject device = new JSONObject();
        device.put("manufacturer", Build.MANUFACTURER);
        device.put("model", Build.MODEL);
        device.put("sdk", Build.VERSION.SDK_INT);
        result.put("device", device);

        JSONObject ar = new JSONObject();
        ar.put("depthMode", depthMode);
        ar.put("availability", availability);
        result.put("ar", ar);

        if (keyframe == null) {
            return result;
        }
        JSONObject capture = new JSONObject();
        // Wall-clock time of building the result, not of the keyframe itself.
        capture.put("capturedAtMs", System.currentTimeMillis());
        capture.put("frames", frames);
        capture.put("lostFrames", lostFrames);
        capture.put("durationMs", durationMs);
        capture.put("baselineM", round(baselineM, 4));

        // Writes into the stored keyframe object itself, so repeated calls overwrite the same key
        // rather than adding another.
        keyframe.put("jpegBase64", Base64.encodeToString(keyframeJpeg, Base64.NO_WRAP));
        capture.put("keyframe", keyframe);
        capture.put("points", worldPoints());
        result.put("capture", capture);
        return result;
    }

    private JSONArray worldPoints() throws JSONException {
        // Flat array of x, y, z triples. At most 4000 points gives 12000 numbers, each rounded to
        // 0.1 mm.
        JSONArray array = new JSONArray();
        int written = 0;
        for (float[] p : points.values()) {
            if (written >= MAX_POINTS) {
                break;
            }
            array.put(round(p[0], 4));
            array.put(round(p[1], 4));
            array.put(round(p[2], 4));
            written++;
        }
        return array;
    }

    private static JSONArray floats(float[] values, float scale, int decimals) throws JSONException {
        JSONArray array = new JSONArray();
        for (float v : values) {
            array.put(round(v * scale, decimals));
        }
        return array;
    }

    private static double round(double value, int decimals) {
        // Example: 1.23456 at 4 decimals becomes 12345.6, rounds to 12346, and ends as 1.2346.
        double factor = Math.pow(10, decimals);
        return Math.round(value * factor) / factor;
    }

    private static float min4(float a, float b, float c, float d) {
        return Math.min(Math.min(a, b), Math.min(c, d));
    }

    private static float max4(float a, float b, float c, float d) {
        return Math.max(Math.max(a, b), Math.max(c, d));
    }

    /** YUV_420_888 to JPEG via NV21 and YuvImage. */
    private static byte[] toJpeg(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // The Y plane takes width * height bytes, followed by interleaved V and U samples at
        // quarter resolution.
        byte[] nv21 = new byte[width * height * 3 / 2];

        Image.Plane yPlane = image.getPlanes()[0];
        Image.Plane uPlane = image.getPlanes()[1];
        Image.Plane vPlane = image.getPlanes()[2];

        ByteBuffer yBuffer = yPlane.getBuffer();
        int rowStride = yPlane.getRowStride();
        for (int row = 0; row < height; row++) {
            ((Buffer) yBuffer).position(row * rowStride);
            yBuffer.get(nv21, row * width, width);
        }

        ByteBuffer uBuffer = uPlane.getBuffer();
        ByteBuffer vBuffer = vPlane.getBuffer();
        int offset = width * height;
        // NV21 wants V before U. Indexing by each plane's pixel stride handles both planar (stride
        // 1) and interleaved (stride 2) chroma layouts.
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                nv21[offset++] = vBuffer.get(row * vPlane.getRowStride() + col * vPlane.getPixelStride());
                nv21[offset++] = uBuffer.get(row * uPlane.getRowStride() + col * uPlane.getPixelStride());
            }
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compresses the whole frame at quality 90.
        new YuvImage(nv21, ImageFormat.NV21, width, height, null)
                .compressToJpeg(new Rect(0, 0, width, height), 90, out);
        return out.toByteArray();
    }
}
