package com.google.ar.core;

/** Stand-in for ARCore's tracking states. */
public enum TrackingState { TRACKING, PAUSED, STOPPED }
