/*
 * Answers incoming SUBSCRIBE requests. It sends back a 200 OK reply, then a presence NOTIFY
 * through an h started with this object as listener, and marks the subscriber online in SipEngine.
 * The subscription callbacks below are empty, so the events they receive are dropped.
 */
package com.selsafen.sip;

import android.util.Log;

import org.zoolu.c.e.m;
import org.zoolu.c.f.e;
import org.zoolu.c.g.f;
import org.zoolu.c.g.g;
import org.zoolu.c.h.h;
import org.zoolu.c.h.i;

public final class SubscribeHandler implements g , i {

    /*Constructor*/
    public SubscribeHandler() {
    }


    @Override
    public final void a(f sender, e subscribe) {

        // Nothing is sent unless c("SUBSCRIBE") returns true; for any other message this method
        // does nothing.
        if (subscribe.c("SUBSCRIBE")) {
            e subscribeResponse = org.zoolu.c.f.f.a(subscribe, 200, "OK", subscribe.r().a());
            sender.sendMessage(subscribeResponse);

            // START : SEND NOTIFY MESSAGE


            e notify = org.zoolu.c.f.f.a(sender, "NOTIFY", subscribe.q().a(), subscribe.r().a());
            m eventPackage = new m("Event", "presence");

            notify.a(eventPackage, false);

            // This object is passed as the listener, so events for this subscription reach the
            // empty methods below.
            h inSubscription = new h(sender, notify, this);
            inSubscription.a();

            Log.d("Subscribe Linstener", "Notify Sent to : " + subscribe.q().a().toString());
            // End : SEND NOTIFY MESSAGE

            if (SipEngine.getInstance() != null) {
                // Skipped when no SipEngine instance exists. The contact key is the same string
                // logged above.
                SipEngine.getInstance().updateContactStatus(subscribe.q().a().toString(), "online");
            }
        }

    }

    @Override
    public final void a(h inSubscription) {
    }

    @Override
    public final void a(h inSubscription, e subscribe) {

    }

    @Override
    public final void b(h inSubscription, e subscribe) {
    }

    @Override
    public final void c(h inSubscription, e subscribe) {
    }

}
