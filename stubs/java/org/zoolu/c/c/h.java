// Stand-in for the bundled SIP library's registration agent: REGISTER on JAIN-SIP, answering a
// digest challenge once per attempt and renewing at half the granted expiry. No retry after a failure.
package org.zoolu.c.c;

import java.util.TimerTask;

import javax.sip.ClientTransaction;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.zoolu.c.e.m;

public class h implements org.zoolu.c.g.f.T {
    /** The opcode, sent with each REGISTER as an "opcode" header. */
    public String u;
    final org.zoolu.c.g.f p;
    final org.zoolu.c.a.b registrar;
    final org.zoolu.c.a.a target;
    final org.zoolu.c.a.a contact;
    final String user;
    final String pass;
    final i l;
    final String callId;
    long cseq = org.zoolu.c.g.f.e();
    volatile boolean on;
    volatile int expires;
    boolean authed;
    TimerTask renew;

    /**
     * The realm argument is dropped, so the digest uses whatever realm the 401/407 challenge
     * names; the library's registration agent keeps the realm it is given.
     */
    public h(org.zoolu.c.g.f p, org.zoolu.c.a.b registrar, org.zoolu.c.a.a target, org.zoolu.c.a.a contact,
             String user, String realm, String pass, i l) {
        this.p = p;
        this.registrar = registrar;
        this.target = target;
        this.contact = contact;
        this.user = user;
        this.pass = pass;
        this.l = l;
        this.callId = p.f();
    }

    /** Registers and keeps the registration renewed. */
    public final void a() {
        on = true;
        a(3600);
    }

    /** Registers with this expiry; 0 unregisters. */
    public final synchronized void a(int expires) {
        this.expires = expires;
        authed = false;
        if (renew != null) renew.cancel();
        org.zoolu.c.f.e m = org.zoolu.c.f.f.a(p, Request.REGISTER, registrar, target, target, contact, callId, cseq++, null);
        try {
            m.msg.addHeader(org.zoolu.c.g.f.H.createExpiresHeader(expires));
        } catch (Exception x) {
            throw new IllegalArgumentException(x);
        }
        if (u != null) m.a(new m("opcode", u), false);
        try {
            p.send(m, this);
        } catch (Exception x) {
            p.later(() -> l.a("Timeout"), 0);
        }
    }

    /** Stops renewing. */
    public final synchronized void b() {
        on = false;
        if (renew != null) renew.cancel();
    }

    @Override
    public synchronized void z(ClientTransaction t, org.zoolu.c.f.e r) {
        if (r == null) {
            l.a("Timeout");
            return;
        }
        int code = r.o().a();
        if (code < 200) return;
        if ((code == 401 || code == 407) && !authed && user != null) {
            authed = true;
            try {
                ClientTransaction n = p.auth(r, t, user, pass);
                cseq = ((CSeqHeader) n.getRequest().getHeader(CSeqHeader.NAME)).getSeqNumber() + 1;
                return;
            } catch (Exception x) {
            }
        }
        if (code >= 300) {
            l.a(code + " " + ((Response) r.msg).getReasonPhrase());
            return;
        }
        ExpiresHeader granted = (ExpiresHeader) r.msg.getHeader(ExpiresHeader.NAME);
        int e = granted != null ? Math.min(granted.getExpires(), expires) : expires;
        if (on && e > 0) renew = p.later(() -> a(expires), e * 500L);
        l.a(this);
    }
}
