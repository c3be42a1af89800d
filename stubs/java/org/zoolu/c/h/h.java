// Stand-in for the bundled SIP library's transaction client: one JAIN-SIP client transaction.
// Retransmission and timeout are JAIN-SIP's.
package org.zoolu.c.h;

import javax.sip.ClientTransaction;

import org.zoolu.c.f.e;
import org.zoolu.c.g.f;

public class h implements f.T {
    final f p;
    final e req;
    final i l;
    volatile ClientTransaction ct;

    public h(f p, e req, i l) {
        this.p = p;
        this.req = req;
        this.l = l;
    }

    public final void a() {
        try {
            ct = p.send(req, this);
        } catch (Exception x) {
            // Unsendable (e.g. unknown host): reported as a timeout, after the caller returns.
            p.later(() -> l.a(this), 0);
        }
    }

    public final void b() {
        ClientTransaction t = ct;
        if (t == null) return;
        t.setApplicationData(null);
        try {
            t.terminate();
        } catch (Exception x) {
        }
    }

    @Override
    public void z(ClientTransaction t, e r) {
        if (r == null) l.a(this);
        else if (r.o().a() < 200) l.a(this, r);
        else if (r.o().a() < 300) l.b(this, r);
        else l.c(this, r);
    }
}
