/*
 * Inverse uses the conjugate, so the rotation has to be a unit quaternion.
 */
package com.google.ar.core;

/** Stand-in for ARCore's Pose: a rotation quaternion (x, y, z, w) followed by a translation. */
public class Pose {
    private final float[] translation;
    private final float[] rotation;

    public Pose(float[] translation, float[] rotation) {
        this.translation = translation.clone();
        this.rotation = rotation.clone();
    }

    public float[] getTranslation() {
        return translation.clone();
    }

    public Pose inverse() {
        float[] conjugate = {-rotation[0], -rotation[1], -rotation[2], rotation[3]};
        float[] t = rotate(conjugate, translation);
        return new Pose(new float[] {-t[0], -t[1], -t[2]}, conjugate);
    }

    public float[] transformPoint(float[] point) {
        float[] p = rotate(rotation, point);
        return new float[] {p[0] + translation[0], p[1] + translation[1], p[2] + translation[2]};
    }

    /** Column-major 4x4 matrix: the rotated axes, then the translation. */
    public void toMatrix(float[] out, int offset) {
        for (int column = 0; column < 3; column++) {
            float[] axis = new float[3];
            axis[column] = 1f;
            System.arraycopy(rotate(rotation, axis), 0, out, offset + column * 4, 3);
            out[offset + column * 4 + 3] = 0f;
        }
        System.arraycopy(translation, 0, out, offset + 12, 3);
        out[offset + 15] = 1f;
    }

    /** v + 2w(q × v) + 2q × (q × v). */
    private static float[] rotate(float[] q, float[] v) {
        float cx = q[1] * v[2] - q[2] * v[1];
        float cy = q[2] * v[0] - q[0] * v[2];
        float cz = q[0] * v[1] - q[1] * v[0];
        return new float[] {
            v[0] + 2f * (q[3] * cx + q[1] * cz - q[2] * cy),
            v[1] + 2f * (q[3] * cy + q[2] * cx - q[0] * cz),
            v[2] + 2f * (q[3] * cz + q[0] * cy - q[1] * cx),
        };
    }
}
