/*
 * Checks NetworkUtils against Robolectric's shadowed Android services. Each test first sets up the
 * shadows, which are the active network, the SIM operator or the app's granted permissions, and
 * then compares what NetworkUtils returns. The permission test also reads the request that was
 * made on a Robolectric activity, and the port test samples one random port.
 */
package com.selsafen.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.selsafen.ui2.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.HostRunner;

/** The network facts registration and calls compare, and the permission request. */
@RunWith(HostRunner.class)
public class NetworkUtilsTest {
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * A negative type clears the active network, so the test expects "none"; any other value sets
     * a connected network of that ConnectivityManager type.
     */
    private void onNetwork(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void networkTypeAndSimOperator() {
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("42402");
        onNetwork(ConnectivityManager.TYPE_MOBILE);
        assertEquals(SettingsActivity.mobileDataMode, NetworkUtils.getNetworkType(context));
        // The SIM operator is expected while the active network is mobile; on Wi-Fi the same call
        // gives "na".
        assertEquals("42402", NetworkUtils.getSimOperatorIfMobile(context));
        onNetwork(ConnectivityManager.TYPE_WIFI);
        assertEquals(SettingsActivity.wifiMode, NetworkUtils.getNetworkType(context));
        assertEquals("na", NetworkUtils.getSimOperatorIfMobile(context));
        onNetwork(-1);
        assertEquals("none", NetworkUtils.getNetworkType(context));
    }

    @Test
    public void missingPermissionsAreRequestedWithCode106() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // With none of the three permissions granted, the check fails and asks the activity for
        // them with request code 106; once all three are granted, it passes.
        assertFalse(NetworkUtils.checkPermissions(context, activity));
        assertEquals(106, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        assertTrue(NetworkUtils.checkPermissions(context, activity));
    }

    @Test
    public void portsAreEvenAndDynamic() {
        int port = NetworkUtils.randomPort();
        // One draw must be even and inside the dynamic range 49152 to 65535, so 50000 passes while
        // 50001 or 1024 fails.
        assertEquals(0, port % 2);
        assertTrue(port >= 49152 && port < 65536);
    }
}
