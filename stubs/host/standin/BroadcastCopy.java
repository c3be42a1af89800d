package standin;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host stand-in for Android's broadcast delivery. Android parcels an intent when it is sent, so a
 * sender that reuses its Intent object does not change broadcasts already on their way; Robolectric
 * keeps the object itself, so the intent is copied here. A broadcast from an app run that has ended
 * (a thread left over from an earlier test) is dropped, as that process would be gone.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class BroadcastCopy extends ShadowContextImpl {
    @RealObject
    private Context context;

    @Implementation
    @Override
    protected void sendBroadcast(Intent intent) {
        if (context.getApplicationContext() == RuntimeEnvironment.getApplication()) {
            super.sendBroadcast(new Intent(intent));
        }
    }
}
