package com.selsafen.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Starts the service that keeps the screen off near the ear during a call.
 */
public final class ServiceStarter {

    public static void startProximityService(Context ctx) {
        ctx.startService(new Intent(ctx, ProximityService.class));
    }
}
