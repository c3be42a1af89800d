/*
 * Places a call and checks what exists only while it lasts: the "Call Connected" notification, the
 * running ProximityService and the activity's proximity listener. All three go away after hang-up.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.SensorManager;

import com.selsafen.utils.ProximityService;
import com.skc.lite.app.R;

import org.junit.Test;

import standin.Host;

/** The notification and proximity handling that go with a call. */
public class CallExtrasTest extends CallTest {

    @Test
    public void callConnectedNotificationIsClearedAfterTheCall() throws Exception {
        MainActivity main = call("5551234");
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted once the call connects, so the test waits for it.
        await("notification", () -> shadowOf(notifications).size() == 1);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Call Connected", shadowOf(shown).getContentText().toString());
        main.findViewById(R.id.phone_end).performClick();
        await("notification cleared", () -> shadowOf(notifications).size() == 0);
    }

    @Test
    public void proximityIsHandledDuringTheCallOnly() throws Exception {
        MainActivity main = call("5551234");
        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        assertTrue(Host.isRunning(ProximityService.class));
        // MainActivity itself is registered as the listener, as ProximitySensorHandler requires.
        await("sensor listened", () -> shadowOf(sensors).hasListener(main));
        main.findViewById(R.id.phone_end).performClick();
        await("service stopped", () -> !Host.isRunning(ProximityService.class));
        // Ending the call also unregisters the activity from the sensor.
        assertEquals(false, shadowOf(sensors).hasListener(main));
    }
}
