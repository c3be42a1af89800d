package com.selsafen.utils.proximity;

import android.app.Activity;
import android.os.Build;

/**
 * Switches the in-call screen handling of an activity on and off.
 */
public abstract class SensorHandler {
    protected Activity activity;

    // True when the device runs at least the given API level.
    public static boolean isSupported(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    public void attach(Activity activity) {
        this.activity = activity;
    }

    public abstract void enable();

    public abstract void disable();
}
