/*
 * Covers calls the server places to the signed-in app. The app starts the incoming-call screen for
 * a result; the test launches that screen itself, presses answer or reject, and hands the screen's
 * result back to the dialler, which then answers or refuses on the server. A caller cancelling
 * while it rings is covered too.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.skc.lite.app.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import standin.Host;

public class IncomingCallTest extends CallTest {

    /**
     * Has the server call in from 2002, checks the status line and request code 2, waits until the
     * app has sent 180 Ringing, and returns the screen request.
     */
    private ShadowActivity.IntentForResult ring(MainActivity main) {
        server.callClient("2002");
        ShadowActivity.IntentForResult ringing = startedForResult(main, IncomingCallActivity.class);
        assertEquals("Incoming call...", status(main));
        assertEquals(2, ringing.requestCode);
        await("ringing", () -> server.lastResponse(180) != null);
        return ringing;
    }

    @Test
    public void answeredCallCarriesAudio() throws Exception {
        MainActivity main = signIn();
        ShadowActivity.IntentForResult ringing = ring(main);
        IncomingCallActivity screen = Host.launch(IncomingCallActivity.class, ringing.intent);
        assertEquals("2002", ((TextView) screen.findViewById(R.id.caller_name)).getText().toString());
        screen.findViewById(R.id.answer_call).performClick();
        assertEquals("2", MainActivity.callState);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Robolectric does not route the result back by itself, so the screen's OK is delivered to
        // the dialler by hand; only after this does the server see the 200 answer.
        shadowOf(main).receiveResult(ringing.intent, Activity.RESULT_OK, null);
        await("answered", () -> server.lastCallStatus() == 200);
        assertTonePlayed();
    }

    @Test
    public void rejectedCallIsRefused() throws Exception {
        MainActivity main = signIn();
        ShadowActivity.IntentForResult ringing = ring(main);
        IncomingCallActivity screen = Host.launch(IncomingCallActivity.class, ringing.intent);
        screen.findViewById(R.id.reject_call).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        shadowOf(main).receiveResult(ringing.intent, Activity.RESULT_CANCELED, null);
        await("refused", () -> server.lastCallStatus() >= 400);
    }

    @Test
    public void callerCancellingEndsTheRinging() throws Exception {
        MainActivity main = signIn();
        ring(main);
        List<String> shown = new ArrayList<>();
        watch(main, shown);
        server.cancelCall();
        await("cancelled", () -> shown.contains("Bye"));
        // 487 is the SIP final answer to an INVITE whose caller cancelled it.
        await("request terminated", () -> server.lastCallStatus() == 487);
    }
}
