/*
 * Implements each callback of i as an empty method. It can be passed wherever an i listener is
 * required, and every event it receives is dropped.
 */
package com.selsafen.sip.rtp;

import org.zoolu.c.f.e;
import org.zoolu.c.h.h;
import org.zoolu.c.h.i;

/**
 * Listener that ignores all events
 */
public final class NullSipListener implements i {

    @Override
    public final void a(h session) {
    }

    @Override
    public final void a(h session, e response) {
    }

    @Override
    public final void b(h session, e response) {
    }

    @Override
    public final void c(h session, e response) {
    }

}
