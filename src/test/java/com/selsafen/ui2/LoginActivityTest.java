/*
 * Checks the login screen on its own. With both fields filled and auto-login ticked, it stores
 * username, password and the auto-login flag in default shared preferences and starts the dialler;
 * an empty password raises an alert and starts nothing.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.skc.lite.app.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;

public class LoginActivityTest extends HostedTest {

    @Test
    public void loginSavesCredentialsAndOpensTheDialler() {
        LoginActivity login = Host.launch(LoginActivity.class, new Intent());
        type(login, R.id.username, "1001");
        type(login, R.id.password, "secret");
        ((CheckBox) login.findViewById(R.id.autologin)).setChecked(true);
        // Called directly with a null view, in place of a button click.
        login.login(null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(login);
        assertEquals("1001", prefs.getString(LoginActivity.PREF_USERNAME, null));
        assertEquals("secret", prefs.getString(LoginActivity.PREF_PASSWORD, null));
        assertTrue(prefs.getBoolean(LoginActivity.PREF_AUTOLOGIN, false));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyFieldAsksForCredentials() {
        LoginActivity login = Host.launch(LoginActivity.class, new Intent());
        type(login, R.id.username, "1001");
        type(login, R.id.password, "");
        login.login(null);
        assertEquals("Please enter credentials !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Null here means the refusal leaves no activity started.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
