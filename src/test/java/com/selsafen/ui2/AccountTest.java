/*
 * Drives a signed-in MainActivity through its menu items, its dialogs and the volume booster.
 * Results are read back from views, shared preferences, started intents and the requests the
 * server recorded. await retries a condition until it holds.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.skc.lite.app.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import standin.Host;

/** Balance, the menu and the volume booster dialog of the signed-in dialler. */
public class AccountTest extends HostedTest {

    @Test
    public void balanceInTheDiallerAndMyAccount() throws Exception {
        MainActivity main = signIn();
        // Polls until the dialler's balance view shows the value the server returns.
        await("balance", () -> "12.50".equals(main.balanceView.getText().toString()));
        shadowOf(main).clickMenuItem(R.id.nav_myaccount);
        Dialog about = main.aboutDialog;
        // The labels carry their own padding spaces, so the text must match exactly.
        assertEquals("Password : secret", ((TextView) about.findViewById(R.id.password)).getText().toString());
        assertEquals("Balance     : 12.50", ((TextView) about.findViewById(R.id.balance)).getText().toString());
    }

    @Test
    public void signOutResetsToTheStartScreen() throws Exception {
        MainActivity main = signIn();
        shadowOf(main).clickMenuItem(R.id.action_signout);
        // Confirming sign-out runs its work on the main looper, and idle lets that work finish
        // before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StartActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Sign-out turns auto-login off and empties the stored host.
        assertEquals(false, PreferenceManager.getDefaultSharedPreferences(main).getBoolean(SettingsActivity.userAutoLoginPreference, true));
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(main).getString(SettingsActivity.userHostPreference, null));
    }

    @Test
    public void signOutAnsweredNoKeepsTheAccount() throws Exception {
        MainActivity main = signIn();
        shadowOf(main).clickMenuItem(R.id.action_signout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining keeps both the host and the outbound port from sign-in.
        assertEquals("127.0.0.1", PreferenceManager.getDefaultSharedPreferences(main).getString(SettingsActivity.userHostPreference, null));
        assertEquals(String.valueOf(server.sipPort()), PreferenceManager.getDefaultSharedPreferences(main).getString(SettingsActivity.outboundPortPreference, null));
    }

    @Test
    public void privacyPolicyIsShown() throws Exception {
        MainActivity main = signIn();
        shadowOf(main).clickMenuItem(R.id.action_policy);
        Intent next = shadowOf(main).getNextStartedActivity();
        Privacypolicy policy = Host.launch(Privacypolicy.class, next);
        java.util.ArrayList<android.view.View> shown = new java.util.ArrayList<>();
        // The policy text must appear in exactly one view of the window.
        policy.getWindow().getDecorView().findViewsWithText(shown, policy.getString(R.string.privacy_policy),
                android.view.View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
    }

    @Test
    public void exitUnregistersAndShutsDown() throws Exception {
        MainActivity main = signIn();
        shadowOf(main).clickMenuItem(R.id.action_exit);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The lowercased REGISTER must carry an expires value of 0. (?s) lets the pattern span
        // lines, and \b rejects values such as "05".
        await("unregistered", () -> server.lastRequest("REGISTER").toLowerCase().matches("(?s).*expires[:=] ?0\\b.*"));
        // ShadowProcess records the kill rather than ending the test JVM.
        await("shut down", () -> ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void settingsItemShowsWhenEnabled() throws Exception {
        MainActivity main = signIn();
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        // The settings item is the first menu item, and it is hidden while the preference is
        // unset.
        assertEquals(false, menu.getItem(0).isVisible());
        // commit writes synchronously, so the relaunched activity reads the new value.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean(SettingsActivity.settingsPreference, true).commit();
        MainActivity again = Host.launch(MainActivity.class, new Intent());
        menu = new RoboMenu(again);
        again.onCreateOptionsMenu(menu);
        assertTrue(menu.getItem(0).isVisible());
        assertEquals(R.id.action_settings, menu.getItem(0).getItemId());
        shadowOf(again).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backWithoutACallAsksToExit() throws Exception {
        MainActivity main = signIn();
        main.onBackPressed();
        // With no call running, back asks for confirmation instead of leaving.
        assertEquals("Do you want to Exit ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void volumeBoosterSavesBoostersAndGains() throws Exception {
        MainActivity main = signIn();
        // Tapping the settings pad opens the volume dialog that the rest of the test uses.
        main.onSettingsPad(main.statusView);
        Dialog dialog = main.volumeDialog;
        CheckBox mic = dialog.findViewById(R.id.checkbox_MicBooster);
        SeekBar micLevel = dialog.findViewById(R.id.seek_volume);
        mic.performClick();
        // Checking the mic booster enables its level bar.
        assertTrue(micLevel.isEnabled());
        micLevel.setProgress(50);
        // setProgress does not fire onStopTrackingTouch, so it is called here, and that is where
        // the level is saved.
        shadowOf(micLevel).getOnSeekBarChangeListener().onStopTrackingTouch(micLevel);
        CheckBox speaker = dialog.findViewById(R.id.checkbox_SpkBooster);
        SeekBar speakerLevel = dialog.findViewById(R.id.seek_spk_volume);
        speaker.performClick();
        speakerLevel.setProgress(20);
        shadowOf(speakerLevel).getOnSeekBarChangeListener().onStopTrackingTouch(speakerLevel);
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertTrue(prefs.getBoolean(SettingsActivity.volBoosterPreference, false));
        assertTrue(prefs.getBoolean(SettingsActivity.spkBoosterPreference, false));
        assertEquals("50", prefs.getString(SettingsActivity.micVolumePreference, null));
        assertEquals("20", prefs.getString(SettingsActivity.spkVolumePreference, null));
        // Each gain is 1 plus the level over 1000: 50 gives 1.05 and 20 gives 1.02.
        assertEquals(1.05, SettingsActivity.micGain, 1e-9);
        assertEquals(1.02, SettingsActivity.spkGain, 1e-9);
        mic.performClick();
        // Unchecking disables the bar again and stores false.
        assertEquals(false, micLevel.isEnabled());
        assertEquals(false, prefs.getBoolean(SettingsActivity.volBoosterPreference, true));
    }
}
