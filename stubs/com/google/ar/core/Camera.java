/*
 * The projection here ignores the display rotation and viewport crop that ARCore's
 * getProjectionMatrix applies after setDisplayGeometry.
 */
package com.google.ar.core;

/** Stand-in for ARCore's Camera: it looks down -Z of its pose. */
public class Camera {
    private final TrackingState trackingState;
    private final Pose pose;
    final CameraIntrinsics intrinsics;

    Camera(TrackingState trackingState, Pose pose, CameraIntrinsics intrinsics) {
        this.trackingState = trackingState;
        this.pose = pose;
        this.intrinsics = intrinsics;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }

    public Pose getPose() {
        return pose;
    }

    public CameraIntrinsics getImageIntrinsics() {
        return intrinsics;
    }

    public void getViewMatrix(float[] out, int offset) {
        pose.inverse().toMatrix(out, offset);
    }

    /** Column-major pinhole projection of the intrinsics over the whole image. */
    public void getProjectionMatrix(float[] out, int offset, float near, float far) {
        float[] f = intrinsics.getFocalLength();
        float[] c = intrinsics.getPrincipalPoint();
        int width = intrinsics.imageDimensions[0];
        int height = intrinsics.imageDimensions[1];
        java.util.Arrays.fill(out, offset, offset + 16, 0f);
        out[offset] = 2f * f[0] / width;
        out[offset + 5] = 2f * f[1] / height;
        out[offset + 8] = 1f - 2f * c[0] / width;
        out[offset + 9] = 2f * c[1] / height - 1f;
        out[offset + 10] = -(far + near) / (far - near);
        out[offset + 11] = -1f;
        out[offset + 14] = -2f * far * near / (far - near);
    }
}
