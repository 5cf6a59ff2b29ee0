package com.google.ar.core;

/** Stand-in for ARCore's camera intrinsics: focal length and principal point in pixels of an image size. */
public class CameraIntrinsics {
    private final float[] focalLength;
    private final float[] principalPoint;
    final int[] imageDimensions;

    public CameraIntrinsics(float[] focalLength, float[] principalPoint, int[] imageDimensions) {
        this.focalLength = focalLength.clone();
        this.principalPoint = principalPoint.clone();
        this.imageDimensions = imageDimensions.clone();
    }

    public float[] getFocalLength() {
        return focalLength.clone();
    }

    public float[] getPrincipalPoint() {
        return principalPoint.clone();
    }
}
