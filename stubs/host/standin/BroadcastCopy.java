package standin;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host stand-in for Android's broadcast delivery: Android parcels an intent when it is sent, so a
 * sender that reuses its Intent object does not change broadcasts already on their way. Robolectric
 * keeps the object itself, so the intent is copied here when sent.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class BroadcastCopy extends ShadowContextImpl {

    @Implementation
    @Override
    protected void sendBroadcast(Intent intent) {
        super.sendBroadcast(new Intent(intent));
    }
}
