/*
 * Checks registration after sign-in: the REGISTER carries digest authorization and the opcode, a
 * wrong password shows Forbidden, and failures 520, 521 and 522 lead to an administrator alert, a
 * new opcode request and a call-limit alert. The server options are held in a field so one test
 * can change the accepted opcodes while it runs.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.selsafen.sip.SipEngine;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.StandInServer;

public class RegistrationTest extends HostedTest {
    /**
     * The same instance options() hands to the server at start, which
     * refusedOpcodeRequestLetsTheNextOneThrough edits mid-test.
     */
    private final StandInServer.Options options = new StandInServer.Options();

    @Override
    protected StandInServer.Options options() {
        return options;
    }

    @Test
    public void registersWithDigestAndTheOpcode() throws Exception {
        signIn();
        String register = server.lastRequest("REGISTER");
        assertTrue(register, register.contains("Authorization: Digest"));
        assertTrue(register, register.toLowerCase().contains("opcode: 210123"));
    }

    /**
     * Like signIn, but does not wait for Ready, since here registration may fail.
     */
    private MainActivity openDiallerWith(String password) throws Exception {
        StartActivity start = submit("123", "1001", password);
        await("dialler opened", () -> shadowOf(start).peekNextStartedActivity() != null);
        return (MainActivity) Host.follow(start);
    }

    @Test
    public void wrongPasswordIsForbidden() throws Exception {
        MainActivity main = openDiallerWith("wrong");
        await("forbidden", () -> "Forbidden".equals(status(main)));
    }

    private String alertAfterRegisterFails(int code) throws Exception {
        // The server refuses the REGISTER with the given code; the alert text comes from the
        // latest dialog.
        server.failRegister(code, "Refused");
        openDiallerWith("secret");
        await("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(alert).getMessage().toString();
    }

    @Test
    public void code520AsksToContactTheAdministrator() throws Exception {
        assertEquals("Please Contact Administrator", alertAfterRegisterFails(520));
    }

    @Test
    public void code522TellsTheCallLimit() throws Exception {
        assertEquals("Call Limit Exceed!", alertAfterRegisterFails(522));
    }

    @Test
    public void code521RequestsTheOpcodeAgain() throws Exception {
        server.failRegister(521, "Refused");
        openDiallerWith("secret");
        await("second opcode request", () -> server.requests().stream().filter("MESSAGE"::equals).count() >= 2);
    }

    @Test
    public void refusedOpcodeRequestLetsTheNextOneThrough() throws Exception {
        signIn();
        // With no accepted opcodes, the request that status 2018 prompts is refused with an
        // Invalid opcode toast; adding 210123 back lets the next one through, three MESSAGE
        // requests in all.
        options.opcodes.clear();
        SipEngine.getInstance().broadcastStatus(2018);
        await("refused", () -> "Invalid opcode!".equals(ShadowToast.getTextOfLatestToast()));
        options.opcodes.add("210123");
        SipEngine.getInstance().broadcastStatus(2018);
        await("third opcode request", () -> server.requests().stream().filter("MESSAGE"::equals).count() >= 3);
    }
}
