package com.google.ar.core;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for ARCore's device side: what the phone supports and the frames that its camera and
 * motion sensors give, handed in by a test or a run. {@link Session#update()} takes the frames in
 * order.
 */
public final class Device {
    public static volatile boolean arSupported = true;
    public static volatile boolean depthSupported = true;
    public static final BlockingQueue<Frame> frames = new LinkedBlockingQueue<>();

    private Device() {}
}
