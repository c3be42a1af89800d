// Stand-in for the bundled SIP library's dialog: a JAIN-SIP dialog and the provider it runs on.
// Dialog state is JAIN-SIP's.
package org.zoolu.c.d;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.message.Request;

import org.zoolu.c.f.e;
import org.zoolu.c.g.f;

public class c {
    public final f p;
    public final Dialog d;

    public c(f p, Dialog d) {
        this.p = p;
        this.d = d;
    }

    /** Sends a request made inside this dialog. */
    public final void a(e req) {
        try {
            ClientTransaction ct = p.sp.getNewClientTransaction((Request) req.msg);
            ct.setRetransmitTimer(f.t1());
            d.sendRequest(ct);
        } catch (Exception x) {
            throw new IllegalStateException(x);
        }
    }
}
