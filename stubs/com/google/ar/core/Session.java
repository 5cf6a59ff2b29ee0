package com.google.ar.core;

import android.content.Context;

/**
 * Stand-in for ARCore's Session: {@link #update()} hands out the next frame of {@link Device#frames},
 * bound to the display geometry last set, and waits while there is none.
 */
public class Session {
    private int viewWidth;
    private int viewHeight;
    private boolean geometryChanged;

    public Session(Context context) {}

    public void configure(Config config) {}

    public boolean isDepthModeSupported(Config.DepthMode mode) {
        return mode == Config.DepthMode.DISABLED || Device.depthSupported;
    }

    public void resume() {}

    public void close() {}

    public void setCameraTextureName(int textureId) {}

    public void setDisplayGeometry(int rotation, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        geometryChanged = true;
    }

    public Frame update() {
        Frame frame;
        try {
            frame = Device.frames.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        frame.bind(viewWidth, viewHeight, geometryChanged);
        geometryChanged = false;
        return frame;
    }
}
