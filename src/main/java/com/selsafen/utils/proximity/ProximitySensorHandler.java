/*
 * Proximity-based call screen handling. enable registers the attached activity for proximity
 * events, and disable removes it. attach must be called first, because both methods use the
 * activity field.
 */
package com.selsafen.utils.proximity;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Feeds the proximity sensor to the attached activity, which must be a SensorEventListener.
 */
public final class ProximitySensorHandler extends SensorHandler {

    @Override
    public void enable() {
        SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // On a device with no proximity sensor, nothing is registered.
        if (proximity != null) {
            // The cast throws ClassCastException if the activity does not implement
            // SensorEventListener.
            sm.registerListener((SensorEventListener) activity, proximity, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void disable() {
        SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // This removes the activity from every sensor it was registered for.
        sm.unregisterListener((SensorEventListener) activity);
    }
}
