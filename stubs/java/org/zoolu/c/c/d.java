// Stand-in for the bundled SIP library's call manager: turns each incoming INVITE into a call.
// Takes every INVITE; no busy handling.
package org.zoolu.c.c;

import org.zoolu.c.g.g;

public class d {
    final org.zoolu.c.g.f p;
    final g h;

    public d(org.zoolu.c.g.f p, e l) {
        this.p = p;
        this.h = (q, r) -> {
            f call = new f(p, r.r().a(), null, null, null, l);
            call.take(r);
            l.a(call, r.q().a());
        };
        p.a(new org.zoolu.c.g.c("INVITE"), h);
    }

    public final void a() {
        p.a(new org.zoolu.c.g.c("INVITE"), null);
    }

    public final void stop() {
        a();
    }
}
