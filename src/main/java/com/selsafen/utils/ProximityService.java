/*
 * A started service that lives for the length of a call. When it is created, it holds a proximity
 * screen-off wake lock if the device supports one. When it is destroyed, it releases that lock and
 * the shared Wi-Fi lock from NetworkUtils.
 */
package com.selsafen.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Holds a proximity screen-off wake lock while a call runs; its end also drops the Wi-Fi lock.
 */
public final class ProximityService extends Service {
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // On devices without this lock level, wakeLock stays null, and onDestroy checks for that.
        if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            wakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "ProximityService");
            wakeLock.acquire();
        }
    }

    @Override
    public void onDestroy() {
        NetworkUtils.releaseWifiLock();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started rather than bound, so no binder is returned.
        return null;
    }
}
