/*
 * Handles the outcome of account registration and tells contacts when the user goes offline. The
 * constructor reads the saved settings once and builds host-based addresses from them. The
 * callbacks a(String) and a(h) turn results into status codes that SipEngine broadcasts.
 * notifyOffline sends an offline NOTIFY to each online contact and stops calls. The static flags
 * registered and unregistered are shared by every instance and decide how both callbacks react.
 */
package com.selsafen.sip;

import android.database.Cursor;
import android.util.Log;

import com.selsafen.database.ContactDatabase;
import com.selsafen.model.UserProfile;
import com.selsafen.ui2.SettingsActivity;

import java.util.ArrayList;

import org.zoolu.c.a.a;
import org.zoolu.c.a.b;
import org.zoolu.c.c.h;
import org.zoolu.c.c.i;
import org.zoolu.c.e.m;
import org.zoolu.c.f.e;
import org.zoolu.c.g.f;

/**
 * This Class is For Registration Handling
 */
public final class Registrar implements i {

    /**
     * The Statics *
     */

    static public boolean unregistered = false;
    /**
     * Set by a(h). While it is true, a(String) ignores failure strings.
     */
    static public boolean registered = false;

    /**
     * Class Variables *
     */

    h registerAgent = null;
    UserProfile settings = null;
    SipEngine engine = null;
    f sender = null;
    b address = null;
    a localUri = null;
    a contactUri = null;
    ContactDatabase store = null;
    Cursor cursor = null;

    public Registrar(SipEngine engine, f sender) {
        this.engine = engine;
        this.sender = sender;

        // The host, port and userName in these settings feed the addresses below and also every
        // NOTIFY built in notifyOffline.
        this.settings = SettingsActivity.loadSettings(engine.getApplicationContext());

        this.address = new b(settings.host, settings.port);

        this.localUri = new a(settings.userName + "@" + settings.host);
        this.contactUri = new a(settings.userName + "@" + settings.host);

        this.store = new ContactDatabase(this.engine);
    }


    public static ArrayList subscribers = new ArrayList();

    public final void notifyOffline() {

        // Walks the shared PresenceListener.onlineContacts list. Each entry's toString() becomes
        // the user part of a contact address at settings.host.
        for (int i = 0; i < PresenceListener.onlineContacts.size(); i++) {

            Log.e("********************", PresenceListener.onlineContacts.size() + "");

            a buddy = new a(new b(PresenceListener.onlineContacts.get(i).toString(), settings.host));


            a localUri = new a(new b(settings.userName, settings.host));

            e notify = org.zoolu.c.f.f.a(sender, "NOTIFY", buddy, localUri);

            m eventPackage = new m("Event", "offline");

            notify.a(eventPackage, false);

            // A null sender only skips the send. The loop still runs and the flag and shutdown
            // steps below still happen.
            if (sender != null) {
                sender.sendMessage(notify);
            }

        }
        // End : SEND NOTIFY MESSAGE

        unregistered = true;


        // unregistered is set before calls stop and before registerAgent is touched, so a success
        // callback that arrives later takes the b() branch in a(h) instead of broadcasting.
        SipEngine.getInstance().callManager.stop();

        if (registerAgent != null)
            registerAgent.a(0);
    }

    /**
     * Event Callback Functions *
     */

    @Override
    public final void a(String responseString) {

        Log.e("REGISTRATION STATUS**fail/succ******", registered + "");
        // Failure strings are acted on only until a success has been seen. The tests use plain
        // substring matches in order, and the first match wins. For example, a response holding
        // 403 Forbidden broadcasts 403, and a string that matches none broadcasts nothing.
        if (!registered) {

            Log.e("REGISTRATION RESULT ***succ*****", responseString);

            if (responseString.contains("404 Not Found") || responseString.contains("403 Forbidden")) {

                // username not found or auth failed
                engine.broadcastStatus(403);
            } else if (responseString.contains("520")) {
                engine.broadcastStatus(2016);
            } else if (responseString.contains("521")) {
                engine.broadcastStatus(2018);
            } else if (responseString.contains("522")) {
                engine.broadcastStatus(2017);
            } else if (responseString.contains("Timeout")) {
                engine.broadcastStatus(2019);
            }

        }
    }

    @Override
    public final void a(h currentRegistrar) {
        // This is set first, so any failure report that comes afterwards is ignored by a(String).
        registered = true;

        if (unregistered) {
            currentRegistrar.b();
        } else if (!engine.callSession.isActive()) {
            // Status 1000 is broadcast only when no call session is active.
            engine.broadcastStatus(1000);
        }
    }

}
