/*
 * Checks the start screen's sign-in. A valid opcode and account make the app ask the server for
 * operator settings with a MESSAGE, save them to default preferences and open the dialler; empty
 * credentials are stopped before any request, an unknown opcode gets a toast, and the primary and
 * secondary server addresses decide where the request goes and when it times out.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends HostedTest {

    @Test
    public void signInSavesTheOperatorSettingsAndOpensTheDialler() {
        StartActivity start = submit("123", "1001", "secret");
        await("dialler opened", () -> shadowOf(start).peekNextStartedActivity() != null);
        // The wait only peeked at the started intent; this call takes it to check its class.
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        // The MESSAGE is addressed to opcode 210123 at the server, not to the typed 123.
        assertTrue(server.lastRequest("MESSAGE").contains("sip:210123@127.0.0.1"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(start);
        assertEquals("210123", prefs.getString(SettingsActivity.opcodePreference, null));
        assertEquals("1001", prefs.getString(SettingsActivity.userNamePreference, null));
        assertEquals("secret", prefs.getString(SettingsActivity.userPasswordPreference, null));
        assertEquals("127.0.0.1", prefs.getString(SettingsActivity.userHostPreference, null));
        // Both the user port and the outbound port are the server's own SIP port.
        assertEquals(String.valueOf(server.sipPort()), prefs.getString(SettingsActivity.userPortPreference, null));
        assertEquals(String.valueOf(server.sipPort()), prefs.getString(SettingsActivity.outboundPortPreference, null));
        assertEquals("Stand-in", prefs.getString(SettingsActivity.headerTextPreference, null));
        assertEquals("stand-in footer", prefs.getString(SettingsActivity.footerTextPreference, null));
        assertEquals(server.balanceUrl(), prefs.getString(SettingsActivity.balanceUrlPreference, null));
        assertEquals("2", prefs.getString("Status_0", null));
        assertEquals(2, prefs.getInt(SettingsActivity.tcpPtimePreference, 0));
    }

    @Test
    public void emptyCredentialsAskForThem() {
        submit("123", "", "secret");
        assertEquals("Please enter credentials !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No request of any kind reaches the server, so the check comes before any networking.
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void unknownOpcodeIsRefused() {
        StartActivity start = submit("999", "1001", "secret");
        await("toast", () -> "Invalid opcode!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void silentSecondaryServerIsRetriedOnThePrimary() {
        // The secondary address points at a port that never answers, so the dialler opens only if
        // the app retries on the primary address.
        SettingsActivity.secondaryServerAddress = "127.0.0.1:" + server.silentPort();
        StartActivity start = submit("123", "1001", "secret");
        await("dialler opened after the retry", () -> shadowOf(start).peekNextStartedActivity() != null);
    }

    @Test
    public void noServerAnsweringTimesOut() {
        SettingsActivity.secondaryServerAddress = "127.0.0.1:" + server.silentPort();
        // With both addresses silent, the app must give up and show a timeout toast within the
        // 15-second wait.
        SettingsActivity.primaryServerAddress = "127.0.0.1:" + server.silentPort();
        submit("123", "1001", "secret");
        await("timeout toast", () -> "Connection Timeout!".equals(ShadowToast.getTextOfLatestToast()));
    }
}
