/*
 * Answers every NOTIFY with 200 OK and turns its event into a phone_book status change through
 * SipEngine. A presence event marks the sender online and adds it to onlineContacts, and an
 * offline event marks it offline only if it is already in that list.
 */
package com.selsafen.sip;

import android.util.Log;

import java.util.ArrayList;

import org.zoolu.c.g.f;
import org.zoolu.c.g.g;

public final class PresenceListener implements g {
    public String phoneNumber;
    /**
     * Static and shared; it grows by one for each presence event, repeats included, and no code
     * here removes entries.
     */
    public static ArrayList onlineContacts = new ArrayList();

    @Override
    public final void a(f sipProvider, org.zoolu.c.f.e req) {
        sipProvider.sendMessage(org.zoolu.c.f.f.a(req, 200, "OK", req.r().a()));
        this.phoneNumber = req.q().a().b.a();
        if (req.O() != null) {
            if (req.O().a().toString().equals("presence")) {
                SipEngine.getInstance().broadcastStatus(2014);
                Log.e("PHONE NUMBER NOTIFIED IS:", this.phoneNumber);
                if (SipEngine.getInstance() != null) {
                    SipEngine.getInstance().updateContactStatus(this.phoneNumber, "online");
                }
                onlineContacts.add(this.phoneNumber);
            } else if (req.O().a().toString().equals("offline")) {
                Log.e("OFFLINE CONTACT", this.phoneNumber);
                if (onlineContacts.contains(this.phoneNumber)) {
                    SipEngine.getInstance().updateContactStatus(this.phoneNumber, "offline");
                }
            }
        }
    }
}
