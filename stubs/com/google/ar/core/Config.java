package com.google.ar.core;

/** Stand-in for ARCore's session configuration. */
public class Config {
    public enum DepthMode { DISABLED, AUTOMATIC }

    public Config(Session session) {}

    public Config setDepthMode(DepthMode mode) {
        return this;
    }
}
