package com.selsafen.utils.proximity;

import android.view.WindowManager;

/**
 * Without proximity handling, keeps the attached activity's screen on during the call.
 */
public final class FallbackSensorHandler extends SensorHandler {

    @Override
    public void enable() {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void disable() {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
