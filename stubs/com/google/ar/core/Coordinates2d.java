package com.google.ar.core;

/** Stand-in for ARCore's 2D coordinate systems. */
public enum Coordinates2d { VIEW, IMAGE_PIXELS, OPENGL_NORMALIZED_DEVICE_COORDINATES, TEXTURE_NORMALIZED }
