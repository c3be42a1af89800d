/*
 * Sends opcode MESSAGE requests and routes their outcome to a screen, and answers incoming MESSAGE
 * requests with 200 OK. toggle is the shared state. Each send alternates between the secondary and
 * the primary server, and a timeout after a secondary attempt retries once on the primary. Any
 * final response clears toggle, so the next send starts again at the secondary. Outcomes go to the
 * main screen's listener when SettingsActivity.serviceRunning is true, otherwise to the start
 * screen's.
 */
package com.selsafen.sip;

import android.content.SharedPreferences;
import android.util.Log;

import com.selsafen.database.ContactDatabase;
import com.selsafen.model.UserProfile;
import com.selsafen.ui2.OpcodeListener;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsActivity;
import com.selsafen.ui2.StartActivity;

import org.zoolu.c.a.b;
import org.zoolu.c.e.ac;
import org.zoolu.c.e.m;
import org.zoolu.c.g.f;
import org.zoolu.c.g.g;
import org.zoolu.c.h.h;
import org.zoolu.c.h.i;

public final class MessageListener implements g, i {
    public static String gcmUrlKey = "gcm_and_url";
    ContactDatabase dbHelper;
    String currentServer = null;
    OpcodeListener startScreen = new StartActivity();
    OpcodeListener mainScreen = new MainActivity();
    SharedPreferences prefs = null;
    /**
     * Sender of the previous incoming MESSAGE, used to skip repeats from the same sender.
     */
    String lastSender = "";
    SipEngine engine = null;
    private org.zoolu.c.a.a opcodeAddress = null;
    UserProfile profile = null;
    public static boolean pendingReply = false;
    f transport;
    /**
     * False means the next send goes to the secondary server.
     */
    boolean toggle = false;

    public MessageListener(SipEngine engine, f transport) {
        this.engine = engine;
        this.transport = transport;
        this.opcodeAddress = new org.zoolu.c.a.a("opcode@sip.example");
    }

    public final void sendOpcodeMessage(String remoteUser, String opcodeMessage) {
        if (SettingsActivity.debugLogging) {
            Log.e("while startactivity transresponse", opcodeMessage + " | " + remoteUser + " | " + SettingsActivity.serviceRunning + " | " + this.toggle);
        }
        // Alternates between the secondary and the primary server on each attempt
        if (!this.toggle) {
            this.currentServer = SettingsActivity.secondaryServerAddress;
            this.toggle = true;
        } else {
            this.currentServer = SettingsActivity.primaryServerAddress;
            this.toggle = false;
        }
        org.zoolu.c.a.a destAddress = new org.zoolu.c.a.a(new b(remoteUser, this.currentServer));
        b calleeUri = destAddress.b;
        String callId = this.transport.f();
        f.g();
        // The request uses a fresh call id from the transport and the from address fixed in the
        // constructor.
        org.zoolu.c.f.e msg = org.zoolu.c.f.f.a(this.transport, "MESSAGE", calleeUri, destAddress, this.opcodeAddress, null, callId, f.e(), null);
        msg.a(new ac("OPCODE"));
        msg.a("text/plain", opcodeMessage);
        msg.a(new m("obver", "out0"), false);
        msg.a(new m("os", "android"), false);
        // This listener is passed in, so the timeout and response methods below receive the
        // outcome of this request.
        new h(this.transport, msg, this).a();
    }

    @Override
    public final void a(f sipProvider, org.zoolu.c.f.e req) {
        // Requests that are not MESSAGE reach only the log line below.
        if (req.p().indexOf("MESSAGE") != -1) {
            // The 200 OK reply goes out before any other handling, repeats included.
            sipProvider.sendMessage(org.zoolu.c.f.f.a(req, 200, "OK", req.r().a()));
            // Only a sender that differs from the last one, together with a non-null req.I(),
            // leads to the log line and a new ContactDatabase.
            if (!this.lastSender.endsWith(req.E().a()) && req.I() != null) {
                Log.d("Message Listener", req.I());
                if (this.engine != null) {
                    this.dbHelper = new ContactDatabase(this.engine);
                }
            }
            this.lastSender = req.E().a();
        } else {
            Log.e("MESSAGE RECEIVED", "Message 200 OK  received");
        }
    }

    @Override
    public final void a(h transaction) {
        // Trace: the first send goes to the secondary and sets toggle to true. A timeout then
        // resends to the primary with SettingsActivity.fetchOpcodePreference as the user and
        // clears toggle. A second timeout reaches onConnectionTimeout.
        try {
            if (this.toggle) {
                sendOpcodeMessage(SettingsActivity.fetchOpcodePreference, "opcode");
            } else if (SettingsActivity.serviceRunning) {
                this.mainScreen.onConnectionTimeout();
            } else {
                this.startScreen.onConnectionTimeout();
            }
        } catch (Exception e) {
            // Exceptions from the screens are logged by message and do not propagate to the
            // transaction layer.
            Log.e("while startactivity transresponse", e.getMessage());
        }
    }

    @Override
    public final void a(h transaction, org.zoolu.c.f.e resp) {
        Log.i("MessageListner", "onTransProvisionalResponse");
    }

    @Override
    public final void b(h transaction, org.zoolu.c.f.e resp) {
        // On success the headers out, bal, si, hd and ft are logged, the transaction's b() is
        // called, toggle is cleared, and the whole response is passed to the screen.
        Log.i("Outbound ip", resp.e("out").e());
        Log.i("Balance URL", resp.e("bal").e());
        Log.i("Sip IP", resp.e("si").e());
        Log.i("Header", resp.e("hd").e());
        Log.i("Footer", resp.e("ft").e());
        transaction.b();
        this.toggle = false;
        try {
            if (SettingsActivity.serviceRunning) {
                this.mainScreen.onEvent(resp);
            } else {
                this.startScreen.onEvent(resp);
            }
        } catch (Exception e) {
            Log.e("while startactivity transresponse", e.getMessage());
        }
    }

    @Override
    public final void c(h transaction, org.zoolu.c.f.e resp) {
        Log.e("MessageListner", "onTransFailureResponse");
        try {
            // Cleared before notifying, so the next send starts again at the secondary server.
            this.toggle = false;
            if (SettingsActivity.serviceRunning) {
                this.mainScreen.onInvalidOpcode();
            } else {
                this.startScreen.onInvalidOpcode();
            }
        } catch (Exception e) {
            Log.e("while startactivity transresponse", e.getMessage());
        }
    }
}
