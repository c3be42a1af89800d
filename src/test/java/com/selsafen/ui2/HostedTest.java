package com.selsafen.ui2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.skc.lite.app.R;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

import standin.Host;
import standin.HostRunner;
import standin.StandInServer;

/** Runs each test against a fresh stand-in server, from the app's start screen. */
@RunWith(HostRunner.class)
public abstract class HostedTest {
    protected StandInServer server;

    static {
        // Short SIP timers, so timeouts come in seconds.
        System.setProperty("sip.t1", "50");
    }

    protected StandInServer.Options options() {
        return new StandInServer.Options();
    }

    @Before
    public void startServer() {
        server = Host.start(options());
    }

    @After
    public void stopServer() {
        Host.stop();
    }

    static void await(String what, BooleanSupplier condition) {
        assertTrue(what, Host.waitFor(condition, 15000));
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Signs in on StartActivity with the stand-in's opcode and account. */
    StartActivity submit(String opcode, String user, String password) {
        StartActivity start = Host.launch(StartActivity.class, new Intent());
        type(start, R.id.opTxt, opcode);
        type(start, R.id.username, user);
        type(start, R.id.password, password);
        start.findViewById(R.id.opButton).performClick();
        return start;
    }

    /** Signs in and waits for the dialler to show "Ready". */
    MainActivity signIn() throws Exception {
        StartActivity start = submit("123", "1001", "secret");
        await("dialler opened", () -> shadowOf(start).peekNextStartedActivity() != null);
        MainActivity main = (MainActivity) Host.follow(start);
        await("registered", () -> "Ready".equals(main.statusView.getText().toString()));
        return main;
    }

    /** Waits until the activity has started the given one for a result. */
    static ShadowActivity.IntentForResult startedForResult(Activity activity, Class<? extends Activity> target) {
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        await(target.getSimpleName() + " started", () -> {
            ShadowActivity.IntentForResult next;
            while (found[0] == null && (next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                if (next.intent.getComponent().getClassName().equals(target.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Adds each status the dialler's current status line shows from now on to shown. */
    static void watch(MainActivity main, List<String> shown) {
        main.statusView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
    }

    static String status(MainActivity main) {
        return main.statusView.getText().toString();
    }
}
