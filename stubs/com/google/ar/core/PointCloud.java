package com.google.ar.core;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/** Stand-in for ARCore's point cloud: x, y, z, confidence per point and an id per point. */
public class PointCloud implements AutoCloseable {
    private final float[] points;
    private final int[] ids;

    PointCloud(float[] points, int[] ids) {
        this.points = points;
        this.ids = ids;
    }

    public FloatBuffer getPoints() {
        return FloatBuffer.wrap(points).asReadOnlyBuffer();
    }

    public IntBuffer getIds() {
        return IntBuffer.wrap(ids).asReadOnlyBuffer();
    }

    @Override
    public void close() {}
}
