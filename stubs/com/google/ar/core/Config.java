package com.google.ar.core;

/** Stand-in for ARCore's session configuration. */
public class Config {
    public enum DepthMode { DISABLED, AUTOMATIC }

    private DepthMode depthMode = DepthMode.DISABLED;

    public Config(Session session) {}

    public Config setDepthMode(DepthMode mode) {
        depthMode = mode;
        return this;
    }
}
