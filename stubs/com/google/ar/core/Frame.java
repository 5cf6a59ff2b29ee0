/*
 * Camera image planes are zero-filled, and the coordinate mapping assumes a display that is not
 * rotated.
 */
package com.google.ar.core;

import android.graphics.ImageFormat;
import android.media.Image;

import com.google.ar.core.exceptions.NotYetAvailableException;

import java.nio.ByteBuffer;

/**
 * Stand-in for ARCore's Frame: one moment of the device's input. The camera image fills the view,
 * centred and cropped, with the sensor upright to the display.
 */
public class Frame {
    private final long timestampNs;
    private final Camera camera;
    private final float[] points;
    private final int[] ids;
    private int viewWidth;
    private int viewHeight;
    private boolean geometryChanged;

    /** points holds x, y, z, confidence for each id in ids. */
    public Frame(long timestampNs, TrackingState trackingState, Pose pose, CameraIntrinsics intrinsics,
            float[] points, int[] ids) {
        this.timestampNs = timestampNs;
        this.camera = new Camera(trackingState, pose, intrinsics);
        this.points = points.clone();
        this.ids = ids.clone();
    }

    void bind(int viewWidth, int viewHeight, boolean geometryChanged) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.geometryChanged = geometryChanged;
    }

    public Camera getCamera() {
        return camera;
    }

    public long getTimestamp() {
        return timestampNs;
    }

    public boolean hasDisplayGeometryChanged() {
        return geometryChanged;
    }

    public PointCloud acquirePointCloud() {
        return new PointCloud(points, ids);
    }

    public Image acquireCameraImage() throws NotYetAvailableException {
        // ARCore can throw NotYetAvailableException when no image is ready yet, but this stub
        // never throws.
        return new CameraImage();
    }

    /** From VIEW or OPENGL_NORMALIZED_DEVICE_COORDINATES to IMAGE_PIXELS or TEXTURE_NORMALIZED. */
    public void transformCoordinates2d(Coordinates2d inputType, float[] input, Coordinates2d outputType, float[] output) {
        // ARCore takes display rotation into account and converts between any Coordinates2d types;
        // this stub ignores rotation, reads every input type except
        // OPENGL_NORMALIZED_DEVICE_COORDINATES as view pixels, and writes image pixels for every
        // output type except TEXTURE_NORMALIZED.
        int imageWidth = camera.intrinsics.imageDimensions[0];
        int imageHeight = camera.intrinsics.imageDimensions[1];
        float scale = Math.max(viewWidth / (float) imageWidth, viewHeight / (float) imageHeight);
        float offsetX = (viewWidth - imageWidth * scale) / 2f;
        float offsetY = (viewHeight - imageHeight * scale) / 2f;
        for (int i = 0; i + 1 < input.length; i += 2) {
            float x = input[i];
            float y = input[i + 1];
            if (inputType == Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES) {
                x = (x + 1f) / 2f * viewWidth;
                y = (1f - y) / 2f * viewHeight;
            }
            x = (x - offsetX) / scale;
            y = (y - offsetY) / scale;
            if (outputType == Coordinates2d.TEXTURE_NORMALIZED) {
                x /= imageWidth;
                y /= imageHeight;
            }
            output[i] = x;
            output[i + 1] = y;
        }
    }

    /** This frame's YUV_420_888 image: a full-size Y plane and planar U and V at half resolution. */
    private final class CameraImage extends Image {
        private final int width = camera.intrinsics.imageDimensions[0];
        private final int height = camera.intrinsics.imageDimensions[1];
        private final Plane[] planes = {
            new CameraPlane(width, height), new CameraPlane(width / 2, height / 2), new CameraPlane(width / 2, height / 2),
        };

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestampNs;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {}

        // Abstract in the platform's own build, hidden from apps.
        public int getTransform() {
            return 0;
        }

        public int getScalingMode() {
            return 0;
        }
    }

    private static final class CameraPlane extends Image.Plane {
        private final int rowStride;
        private final ByteBuffer buffer;

        CameraPlane(int width, int height) {
            rowStride = width;
            buffer = ByteBuffer.allocateDirect(width * height);
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
