/*
 * Exercises calls the app places through the server: a full call with headers, log entry, timer,
 * audio both ways, DTMF, mute, speaker and hang-up; release of contact cursors, codec handle, wake
 * locks and the status receiver; per-host call counts; and calls ended by peer BYE, by timeout and
 * by refusal. Refusals use SIP 486 with a reason phrase, and the phrase picks which alert, if any,
 * appears.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;

import com.selsafen.database.ContactDatabase;
import com.selsafen.sip.media.MediaStream;
import com.skc.lite.app.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import static org.robolectric.Shadows.shadowOf;

import standin.ContactsStandIn;

public class OutgoingCallTest extends CallTest {

    @Test
    public void callIsPlacedCarriedAndHungUp() throws Exception {
        MainActivity main = call("5551234");
        assertNotNull(main.findViewById(R.id.callTimer));
        String invite = server.lastRequest("INVITE");
        // The INVITE must carry the app's extra headers; matching ignores case, and for imei only
        // the header name is checked.
        for (String header : new String[]{"opcode: 210123", "imei:", "mparam: 001:bbxxxx:16:210123:210123:A", "build: 1008", "setid: :16"}) {
            assertTrue(header + " in " + invite, invite.toLowerCase().contains(header.toLowerCase()));
        }
        await("acknowledged", () -> server.requests().contains("ACK"));

        // The first call to a number creates one log row for this host with a count of 1.
        Cursor log = new ContactDatabase(main).open().query("select noOfTimes, loggedHost from contacts_log where contact_id='5551234'");
        assertTrue(log.moveToFirst());
        assertEquals(1, log.getInt(0));
        assertEquals("127.0.0.1", log.getString(1));
        log.close();

        // Robolectric does not tell views added after the window showed that it is visible.
        main.getWindow().getDecorView().dispatchWindowVisibilityChanged(android.view.View.VISIBLE);
        // Two seconds of main-looper time let the timer tick, so it must read from 00:01 to 00:09.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(main.callTimer.getText().toString(), main.callTimer.getText().toString().matches("00:0[1-9]"));

        assertTonePlayed();
        assertTrue(server.echoedPackets() > 0);

        main.findViewById(R.id.num_five).performClick();
        main.findViewById(R.id.num_hash).performClick();
        // Each key pressed in the call reaches the server as a DTMF event and is appended to the
        // in-call digit display.
        await("dtmf", () -> server.dtmf().size() == 2);
        assertEquals("5", server.dtmf().get(0));
        assertEquals("5#", main.<android.widget.TextView>findViewById(R.id.dailedNumber_dtmf).getText().toString());

        main.findViewById(R.id.call_mute).performClick();
        // Mute toggles the static MediaStream.micEnabled flag; the loud button toggles the
        // platform speakerphone.
        assertEquals(false, MediaStream.micEnabled);
        main.findViewById(R.id.call_mute).performClick();
        assertEquals(true, MediaStream.micEnabled);
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        main.findViewById(R.id.call_loud).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        main.findViewById(R.id.call_loud).performClick();
        assertEquals(false, audio.isSpeakerphoneOn());

        main.findViewById(R.id.phone_end).performClick();
        // The dialler view returns as soon as end is pressed; the BYE is then awaited for up to
        // five seconds.
        assertNotNull(main.findViewById(R.id.dailedNumber));
        assertTrue(server.awaitRequest("BYE", 5000));
    }

    @Test
    public void callLetsGoOfItsContactLookupsCodecWakeLockAndSecondReceiver() throws Exception {
        MainActivity main = signIn();
        // The wake lock taken at sign-in must be released when the call ends; the one taken after
        // it only on destroy.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        // freeCodecHandle gives the lowest free handle, so it differs while the call holds a codec
        // and returns to this value once the codec is released.
        int handle = freeCodecHandle();
        int lookups = ContactsStandIn.CURSORS.size();
        main.numberInput.setText("5551234");
        main.findViewById(R.id.phone_dial).performClick();
        // Only cursors opened from dialling on are checked, and all must already be closed when
        // the click returns.
        List<Cursor> dialled = ContactsStandIn.CURSORS.subList(lookups, ContactsStandIn.CURSORS.size());
        assertTrue(!dialled.isEmpty() && dialled.stream().allMatch(Cursor::isClosed));
        await("audio played", () -> playedSamples() > 0);
        assertTrue(freeCodecHandle() != handle);
        main.findViewById(R.id.phone_end).performClick();
        assertEquals(false, first.isHeld());
        PowerManager.WakeLock second = ShadowPowerManager.getLatestWakeLock();
        // Exactly one registration of the status receiver must remain after the call: neither lost
        // nor duplicated.
        assertEquals(1, shadowOf(main.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.getBroadcastReceiver() == main.statusReceiver).count());
        await("codec released", () -> freeCodecHandle() == handle);
        main.onDestroy();
        assertEquals(false, second.isHeld());
    }

    @Test
    public void secondCallRaisesTheLoggedCountOfThisHostOnly() throws Exception {
        MainActivity main = call("5551234");
        main.findViewById(R.id.phone_end).performClick();
        assertTrue(server.awaitRequest("BYE", 5000));
        // A row for another host with count 4 must be left untouched by the second call on
        // 127.0.0.1.
        new ContactDatabase(main).addCallLog("5551234", "1", "4", "Alice", "other.example", "00.00");
        main.numberInput.setText("5551234");
        main.findViewById(R.id.phone_dial).performClick();
        // One row holding 2 shows the existing entry was counted up rather than a new row added.
        Cursor log = new ContactDatabase(main).open().query("select noOfTimes from contacts_log where contact_id='5551234' and loggedHost='127.0.0.1'");
        assertEquals(1, log.getCount());
        assertTrue(log.moveToFirst());
        assertEquals(2, log.getInt(0));
        log.close();
        assertEquals(4, new ContactDatabase(main).getCallCount("5551234", "1", "other.example"));
    }

    @Test
    public void byeFromThePeerReturnsToTheDialler() throws Exception {
        MainActivity main = call("5551234");
        server.hangUp();
        await("dialler back", () -> main.findViewById(R.id.dailedNumber) != null);
        assertEquals(false, main.inCall);
    }

    @Test
    public void unansweredCallTimesOutBackToTheDialler() throws Exception {
        // With calls ignored the INVITE is never answered, so the shortened SIP timers end it.
        server.ignoreCalls(true);
        List<String> shown = new ArrayList<>();
        MainActivity main = dial("5551234", shown);
        await("timed out", () -> shown.contains("Call terminated..."));
        await("dialler back", () -> main.findViewById(R.id.dailedNumber) != null);
        assertEquals(false, main.inCall);
    }

    private String refusedWith(String reason) throws Exception {
        server.refuseCalls(486, reason);
        List<String> shown = new ArrayList<>();
        MainActivity main = dial("5551234", shown);
        await("refused", () -> shown.contains("Refused"));
        await("dialler back", () -> main.findViewById(R.id.dailedNumber) != null);
        // A Reset refusal shows no alert to wait for, so the latest alert is read only if present
        // and may be null.
        if (!reason.equals("Reset")) {
            await("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        }
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert == null ? null : shadowOf(alert).getMessage().toString();
    }

    @Test
    public void refusalShowsItsStatusAndTheCauseAlert() throws Exception {
        assertEquals("Call Limit Exceed!", refusedWith("Limit Exceed"));
    }

    @Test
    public void refusalForTheAdministratorAsksToContactThem() throws Exception {
        assertEquals("Please Contact Administrator", refusedWith("Contact Admin"));
    }

    @Test
    public void refusalWithResetRequestsTheOpcodeAgain() throws Exception {
        refusedWith("Reset");
        // A Reset refusal must make the app send a second MESSAGE, counted as a second opcode
        // request.
        await("second opcode request", () -> server.requests().stream().filter("MESSAGE"::equals).count() >= 2);
    }
}
