/*
 * Only two values, unlike ARCore's enum, which also has checking and not-installed states.
 */
package com.google.ar.core;

import android.content.Context;

/** Stand-in for ARCore's ArCoreApk: availability comes from {@link Device#arSupported}. */
public class ArCoreApk {
    private static final ArCoreApk INSTANCE = new ArCoreApk();

    public enum Availability {
        SUPPORTED_INSTALLED,
        UNSUPPORTED_DEVICE_NOT_CAPABLE;

        public boolean isSupported() {
            return this == SUPPORTED_INSTALLED;
        }
    }

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    public Availability checkAvailability(Context context) {
        return Device.arSupported ? Availability.SUPPORTED_INSTALLED : Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE;
    }
}
