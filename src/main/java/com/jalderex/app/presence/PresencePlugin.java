/*
 * Each call first checks ARCore availability and the camera permission. start then builds and
 * resumes a session and adds a GL view, with the Overlay above it, to the page's content. Each GL
 * frame updates the session, draws the camera image and the points, feeds the recorder and
 * repaints the overlay. This repeats until finish answers the call and the UI thread closes the
 * session and removes both views. The session field is set on the UI thread and cleared on the GL
 * thread, and the overlay reads the same recorder on the UI thread.
 */
package com.jalderex.app.presence;

import android.Manifest;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Config;
import com.google.ar.core.Coordinates2d;
import com.google.ar.core.Frame;
import com.google.ar.core.Session;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;

/**
 * Runs the presence capture: an ARCore session drawn full screen over the page (camera image, the
 * cloud of {@link PointRenderer}, the guide box, progress ring and counts), fed frame by frame to a
 * {@link PresenceRecorder} until it is satisfied or the time limit passes.
 */
@CapacitorPlugin(name = "Presence", permissions = @Permission(alias = "camera", strings = Manifest.permission.CAMERA))
public class PresencePlugin extends Plugin implements GLSurfaceView.Renderer {
    /** A capture that is not satisfied ends after this long. */
    private static final long TIME_LIMIT_MS = 60_000L;
    /**
     * Size of each drawn point in dp; start multiplies it by the display density, so a density of
     * 3 gives 18 px.
     */
    private static final float POINT_SIZE_DP = 6f;

    /** Draws the camera texture over the full-screen quad. */
    private static final String CAMERA_VERTEX_SHADER =
            "attribute vec4 a_Position;\n"
            + "attribute vec2 a_TexCoord;\n"
            + "varying vec2 v_TexCoord;\n"
            + "void main() { gl_Position = a_Position; v_TexCoord = a_TexCoord; }\n";

    /**
     * Needs the external OES sampler because the camera texture that ARCore fills is a
     * GL_TEXTURE_EXTERNAL_OES texture, which a plain sampler2D cannot read.
     */
    private static final String CAMERA_FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES u_Texture;\n"
            + "varying vec2 v_TexCoord;\n"
            + "void main() { gl_FragColor = texture2D(u_Texture, v_TexCoord); }\n";

    /** Full-screen quad as a triangle strip, in normalized device coordinates. */
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    /**
     * Vertex positions are copied once into native-order direct memory, which
     * glVertexAttribPointer reads.
     */
    private final FloatBuffer quad = directBuffer(QUAD);
    /**
     * Texture coordinates for the four quad corners, in QUAD's order; they stay zero until a frame
     * reports a display geometry change.
     */
    private final float[] texCoords = new float[8];
    /**
     * Holds a copy of texCoords, so onDrawFrame has to put the array again whenever it changes.
     */
    private final FloatBuffer texCoordBuffer = directBuffer(texCoords);

    /**
     * The pending capture call, set in start and answered in finish.
     */
    private PluginCall call;
    /**
     * Set on the UI thread in start and cleared on the GL thread in finish; while it is null,
     * onDrawFrame only clears the screen.
     */
    private Session session;
    private String depthMode;
    private String availability;
    /**
     * Created anew for every capture, so counts never carry over between calls; the overlay also
     * reads it on the UI thread.
     */
    private PresenceRecorder recorder;
    private final PointRenderer pointRenderer = new PointRenderer();
    private GLSurfaceView surfaceView;
    private View overlay;
    private float pointSizePx;
    /**
     * These texture and program handles are valid only in the GL context that onSurfaceCreated
     * runs in.
     */
    private int cameraTexture;
    private int cameraProgram;
    private int positionAttrib;
    private int texCoordAttrib;
    /**
     * Surface size from onSurfaceChanged, passed to the recorder with each frame.
     */
    private int viewWidth;
    private int viewHeight;

    @PluginMethod
    public void capture(PluginCall call) {
        // Availability is checked first, so an unsupported device is answered without asking for
        // the camera.
        ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(getContext());
        if (!availability.isSupported()) {
            // A new, empty recorder builds the result for a capture that never ran, with depth
            // DISABLED and zero duration; the tests find no capture object in it.
            resolve(call, new PresenceRecorder(), "unsupported", Config.DepthMode.DISABLED.name(), availability.name(), 0);
        } else if (getPermissionState("camera") != PermissionState.GRANTED) {
            // The user's answer arrives in cameraPermission, which enters capture again.
            requestPermissionForAlias("camera", call, "cameraPermission");
        } else {
            // The session and views are built on the UI thread.
            getActivity().runOnUiThread(() -> start(call, availability.name()));
        }
    }

    @PermissionCallback
    private void cameraPermission(PluginCall call) {
        if (getPermissionState("camera") == PermissionState.GRANTED) {
            // Going through capture again repeats the availability check before starting.
            capture(call);
        } else {
            call.reject("Camera permission is required for the presence capture");
        }
    }

    private void start(PluginCall call, String availability) {
        Context context = getContext();
        Session session = new Session(context);
        // Falls back to DISABLED when automatic depth is unsupported; the chosen mode's name is
        // reported as depthMode.
        Config.DepthMode mode = session.isDepthModeSupported(Config.DepthMode.AUTOMATIC)
                ? Config.DepthMode.AUTOMATIC : Config.DepthMode.DISABLED;
        session.configure(new Config(session).setDepthMode(mode));
        session.resume();

        // These fields are set before setRenderer below starts the GL thread, whose callbacks read
        // session and recorder.
        this.call = call;
        this.session = session;
        this.depthMode = mode.name();
        this.availability = availability;
        recorder = new PresenceRecorder();
        pointSizePx = POINT_SIZE_DP * context.getResources().getDisplayMetrics().density;

        surfaceView = new GLSurfaceView(context);
        // Requests an OpenGL ES 2.0 context, which the GLES20 calls and shaders here target.
        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setRenderer(this);
        overlay = new Overlay(context);
        ViewGroup root = getActivity().findViewById(android.R.id.content);
        root.addView(surfaceView);
        // The overlay is added last, so it sits above the camera view.
        root.addView(overlay);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Creates the external texture that ARCore fills with camera images and hands its name to
        // the session.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        cameraTexture = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTexture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        session.setCameraTextureName(cameraTexture);

        cameraProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(cameraProgram, PointRenderer.compile(GLES20.GL_VERTEX_SHADER, CAMERA_VERTEX_SHADER));
        GLES20.glAttachShader(cameraProgram, PointRenderer.compile(GLES20.GL_FRAGMENT_SHADER, CAMERA_FRAGMENT_SHADER));
        GLES20.glLinkProgram(cameraProgram);
        positionAttrib = GLES20.glGetAttribLocation(cameraProgram, "a_Position");
        texCoordAttrib = GLES20.glGetAttribLocation(cameraProgram, "a_TexCoord");
        // The point renderer's GL objects have to be made here, on the GL thread with a live
        // context.
        pointRenderer.createOnGlThread();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Runs on every resize; setDisplayGeometry gives ARCore the rotation and size so that
        // frames map onto this view.
        GLES20.glViewport(0, 0, width, height);
        viewWidth = width;
        viewHeight = height;
        session.setDisplayGeometry(getActivity().getWindowManager().getDefaultDisplay().getRotation(), width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Clears every time, even after the capture has ended.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // Null once the capture has ended, until the view is removed.
        if (session == null) {
            return;
        }
        Frame frame = session.update();
        if (frame.hasDisplayGeometryChanged()) {
            // Maps the quad's corners to camera texture coordinates for the current rotation and
            // aspect, and is redone only when the geometry changes.
            frame.transformCoordinates2d(
                    Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES, QUAD, Coordinates2d.TEXTURE_NORMALIZED, texCoords);
            ((Buffer) texCoordBuffer.put(texCoords)).position(0);
        }
        // The camera image is drawn first and the points after it, so the points appear over the
        // image.
        drawCameraImage();
        recorder.onFrame(frame, viewWidth, viewHeight);
        pointRenderer.draw(frame.getCamera(), recorder, pointSizePx);
        overlay.postInvalidate();

        // Elapsed time comes from frame timestamps, counted from the first frame the recorder saw;
        // the tests get 363 ms after 11 frames 33 ms apart.
        long elapsedMs = recorder.elapsedMs(frame.getTimestamp());
        // satisfied is checked before the time limit, so a frame that meets both ends as ok.
        if (recorder.satisfied()) {
            finish("ok", elapsedMs);
        } else if (elapsedMs > TIME_LIMIT_MS) {
            // At the limit, the status depends on whether lost tracking stayed within what the
            // recorder accepts.
            finish(recorder.trackingUsable() ? "timeout" : "tracking_lost", elapsedMs);
        }
    }

    private void drawCameraImage() {
        GLES20.glUseProgram(cameraProgram);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTexture);
        // Stride 0 means tightly packed pairs of floats.
        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(positionAttrib);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);
        // Four vertices drawn as a strip make the two triangles of the full-screen quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionAttrib);
        GLES20.glDisableVertexAttribArray(texCoordAttrib);
    }

    /** Runs on the GL thread: resolves the call, then closes the session and removes both views. */
    private void finish(String status, long elapsedMs) {
        // Keeps a local copy for the UI thread; the field is cleared at once so any later
        // onDrawFrame returns before calling update.
        Session ended = session;
        session = null;
        // The call is answered before the session closes and the views are removed.
        resolve(call, recorder, status, depthMode, availability, elapsedMs);
        getActivity().runOnUiThread(() -> {
            // Closing and view removal run on the UI thread, where the views were added.
            ended.close();
            ViewGroup root = getActivity().findViewById(android.R.id.content);
            root.removeView(surfaceView);
            root.removeView(overlay);
        });
    }

    private static void resolve(PluginCall call, PresenceRecorder recorder, String status, String depthMode,
            String availability, long durationMs) {
        try {
            // buildResult's JSON becomes the call's data; a JSONException rejects the call
            // instead.
            call.resolve(JSObject.fromJSONObject(recorder.buildResult(status, depthMode, availability, durationMs)));
        } catch (JSONException e) {
            call.reject(e.getMessage(), e);
        }
    }

    private static FloatBuffer directBuffer(float[] values) {
        // Allocates four bytes per float in native byte order, as GL expects for vertex data read
        // from direct buffers.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) buffer.put(values)).position(0);
        return buffer;
    }

    /** The guide box (the same one that PointRenderer's shader keeps), progress ring and counts. */
    private final class Overlay extends View {
        /**
         * Density is read once and scales the dp sizes below.
         */
        private final float density = getResources().getDisplayMetrics().density;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Overlay(Context context) {
            super(context);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(3f * density);
            paint.setTextSize(16f * density);
            paint.setShadowLayer(2f * density, 0f, 0f, Color.BLACK);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The box is centred, and its size is a fraction of the view; in a 640x480 view the
            // tests expect 64..576 by 132..348 px.
            float left = getWidth() * (1f - PresenceRecorder.BOX_W) / 2f;
            float top = getHeight() * (1f - PresenceRecorder.BOX_H) / 2f;
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(left, top, getWidth() - left, getHeight() - top, paint);

            float radius = 24f * density;
            float centerX = getWidth() / 2f;
            // The ring's centre sits halfway between the top of the view and the top of the box.
            float centerY = top / 2f;
            // The sweep starts at 12 o'clock (-90 degrees) and grows clockwise with progress, so a
            // progress of 0.5 draws a half circle.
            canvas.drawArc(centerX - radius, centerY - radius, centerX + radius, centerY + radius,
                    -90f, 360f * recorder.progress(), false, paint);

            paint.setStyle(Paint.Style.FILL);
            // Locale.US keeps a dot as the decimal mark in the baseline, whatever the device
            // locale.
            String counts = String.format(Locale.US, "%d pontos · %.2f m · keyframe: %s",
                    recorder.pointsInBox(), recorder.baselineM(), recorder.hasKeyframe() ? "sim" : "não");
            // The text's baseline is 28 dp below the box's bottom edge, and the text starts at the
            // box's left edge.
            canvas.drawText(counts, left, getHeight() - top + 28f * density, paint);
        }
    }
}
