/*
 * Builds a profile from saved preferences under a simulated active network and checks which server
 * it picks: Wi-Fi takes the outbound host and port, mobile data takes the PREF_DUDATA host and
 * port, and loadSettings records the network kind in the static registerFrom. A port that does not
 * parse leaves the profile invalid with no opcode.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.selsafen.model.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.HostRunner;

/** The profile that registration and calls are built from, on each kind of network. */
@RunWith(HostRunner.class)
public class SettingsTest {
    final Context context = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * Sets a connected active network of the given ConnectivityManager type on the shadow, which
     * loadSettings reads to choose the server.
     */
    private void onNetwork(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Stores the preferences loadSettings reads, with distinct outbound and data servers so each
     * test can tell which was chosen; commit writes them at once.
     */
    private void saved() {
        prefs.edit().putString(SettingsActivity.userNamePreference, "1001").putString(SettingsActivity.userHostPreference, "127.0.0.1")
                .putString(SettingsActivity.outboundHostPreference, "out.example").putString(SettingsActivity.outboundPortPreference, "5070")
                .putString("PREF_DUDATA_IP", "data.example").putString("PREF_DUDATA_PORT", "5080")
                .putString(SettingsActivity.opcodePreference, "210123").commit();
    }

    @Test
    public void wifiUsesTheOutboundServer() {
        saved();
        onNetwork(ConnectivityManager.TYPE_WIFI);
        UserProfile profile = SettingsActivity.loadSettings(context);
        assertEquals("out.example", profile.outBound);
        assertEquals(5070, profile.outBoundPort);
        // No user port is saved, so 5060 is the SIP port loadSettings falls back to.
        assertEquals(5060, profile.port);
        assertEquals("210123", profile.opCode);
        assertEquals("REG_WIFI", SettingsActivity.registerFrom);
        assertTrue(profile.valid);
    }

    @Test
    public void mobileDataUsesTheDataServer() {
        saved();
        onNetwork(ConnectivityManager.TYPE_MOBILE);
        UserProfile profile = SettingsActivity.loadSettings(context);
        assertEquals("data.example", profile.outBound);
        assertEquals(5080, profile.outBoundPort);
        assertEquals("mobileData", SettingsActivity.registerFrom);
    }

    @Test
    public void badPortLeavesTheProfileInvalid() {
        saved();
        // Only the outbound port is replaced, by x, which cannot be parsed as a number.
        prefs.edit().putString(SettingsActivity.outboundPortPreference, "x").commit();
        onNetwork(ConnectivityManager.TYPE_WIFI);
        UserProfile profile = SettingsActivity.loadSettings(context);
        assertFalse(profile.valid);
        assertEquals(null, profile.opCode);
    }
}
