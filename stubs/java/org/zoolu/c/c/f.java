// Stand-in for the bundled SIP library's call: one INVITE dialog, placed or received, on JAIN-SIP.
// No re-INVITE offers, forking or session timers.
package org.zoolu.c.c;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.zoolu.c.f.e;

public class f extends a implements org.zoolu.c.g.f.T {
    public volatile org.zoolu.c.d.c c;
    final org.zoolu.c.g.f p;
    final org.zoolu.c.a.a from;
    final String user;
    final String pass;
    final org.zoolu.c.c.e l;
    /** 0 idle or ended, 1 outgoing in progress, 2 incoming ringing, 6 active. */
    volatile int s;
    volatile String ls;
    volatile String rs;
    volatile ClientTransaction ct;
    boolean authed;
    e inv;

    public f(org.zoolu.c.g.f p, org.zoolu.c.a.a from, String user, String realm, String pass, org.zoolu.c.c.e l) {
        this.p = p;
        this.from = from;
        this.user = user;
        this.pass = pass;
        this.l = l;
    }

    /** Places the call. */
    public final void a(e invite) {
        inv = invite;
        ls = invite.I();
        open(invite, 1);
        try {
            ct = p.send(invite, this);
        } catch (Exception x) {
            p.later(this::timeout, 0);
        }
    }

    /** Takes an incoming INVITE (from the call manager). */
    void take(e invite) {
        inv = invite;
        invite.tag = org.zoolu.c.g.f.g();
        rs = invite.I();
        open(invite, 2);
    }

    private void open(e m, int state) {
        id = ((CallIdHeader) m.msg.getHeader(CallIdHeader.NAME)).getCallId();
        s = state;
        p.calls.put(id, (q, r) -> request(r));
    }

    private void end() {
        s = 0;
        p.calls.remove(id);
    }

    /** Accepts an unanswered incoming call with this SDP; otherwise sets the local SDP. */
    public final void a(String sdp) {
        ls = sdp;
        if (s != 2) return;
        e ok = answer(200);
        ok.a("application/sdp", sdp);
        c = new org.zoolu.c.d.c(p, inv.st.getDialog());
        s = 6;
        p.sendMessage(ok);
    }

    public final String b() {
        return ls;
    }

    public final String c() {
        return rs;
    }

    public final void d() {
        if (s == 2) p.sendMessage(answer(180));
    }

    public final void e() {
        if (s != 2) return;
        end();
        p.sendMessage(answer(603));
    }

    /** Hangs up: CANCEL, refusal or BYE, as the state needs. */
    public final void f() {
        int was = s;
        if (was == 2) {
            e();
            return;
        }
        end();
        if (was == 1) cancel();
        else if (was == 6) bye();
    }

    public final boolean b(int state) {
        return s == state;
    }

    private e answer(int code) {
        return org.zoolu.c.f.f.a(inv, code, null, new org.zoolu.c.a.a(p.b(from.b.a())));
    }

    private void cancel() {
        try {
            ClientTransaction t = p.sp.getNewClientTransaction(ct.createCancel());
            t.setRetransmitTimer(org.zoolu.c.g.f.t1());
            t.sendRequest();
        } catch (Exception x) {
        }
    }

    private void bye() {
        try {
            c.a(org.zoolu.c.f.b.a(c, Request.BYE));
        } catch (Exception x) {
        }
    }

    /** No response before the INVITE transaction timed out (64*T1), or it could not be sent. */
    private void timeout() {
        if (s != 1) return;
        end();
        l.d(this, null);
    }

    /** Requests inside this call: ACK, CANCEL, BYE, INFO and the like. */
    private void request(e r) {
        String m = ((Request) r.msg).getMethod();
        if (m.equals(Request.ACK)) return;
        boolean invite = m.equals(Request.INVITE);
        if (invite && r.I() != null) rs = r.I();
        e ok = org.zoolu.c.f.f.a(r, 200, null, invite ? new org.zoolu.c.a.a(p.b(from.b.a())) : null);
        if (invite && ls != null) ok.a("application/sdp", ls);
        p.sendMessage(ok);
        if (m.equals(Request.CANCEL) && s == 2) {
            end();
            p.sendMessage(answer(487));
            l.e(this, r);
        } else if (m.equals(Request.BYE) && s != 0) {
            end();
            l.c(this, r);
        }
    }

    /** Responses to the INVITE; r is null on the transaction's own timeout. */
    @Override
    public void z(ClientTransaction t, e r) {
        if (r == null) {
            timeout();
            return;
        }
        int code = r.o().a();
        String why = ((Response) r.msg).getReasonPhrase();
        if (code < 200) {
            if (s != 1) return;
            if (r.I() != null) rs = r.I();
            if (code == 180) l.b(this, r);
            else if (code == 183 && r.I() != null) l.a(this, r);
        } else if (code < 300) {
            synchronized (this) {
                try {
                    Dialog d = t.getDialog();
                    Request ack = d.createAck(((CSeqHeader) r.msg.getHeader(CSeqHeader.NAME)).getSeqNumber());
                    ack.setHeader(p.via());
                    d.sendAck(ack);
                    c = new org.zoolu.c.d.c(p, d);
                } catch (Exception x) {
                    return;
                }
                // A retransmitted 200 is only acknowledged again.
                if (s == 6) return;
                if (s != 1) {
                    // Answered after a CANCEL crossed it.
                    bye();
                    return;
                }
                s = 6;
            }
            if (r.I() != null) rs = r.I();
            l.a(this, why, r);
        } else if (s == 1) {
            if ((code == 401 || code == 407) && !authed && user != null) {
                authed = true;
                try {
                    ct = p.auth(r, t, user, pass);
                    return;
                } catch (Exception x) {
                }
            }
            end();
            l.b(this, why, r);
        }
    }
}
