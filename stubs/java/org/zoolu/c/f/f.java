// Stand-in for the bundled SIP library's message factory: builds requests and responses with JAIN-SIP.
// Only the forms the app calls.
package org.zoolu.c.f;

import java.util.Collections;

import javax.sip.header.ExpiresHeader;
import javax.sip.header.SubscriptionStateHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.zoolu.c.a.a;
import org.zoolu.c.a.b;

import static org.zoolu.c.g.f.H;

public class f {
    public static e a(org.zoolu.c.g.f p, String method, a to, a from) {
        return a(p, method, to.b, to, from, null, p.f(), org.zoolu.c.g.f.e(), null);
    }

    public static e a(e req, int code, String reason, a contact) {
        try {
            Response r = org.zoolu.c.g.f.M.createResponse(code, (Request) req.msg);
            if (reason != null) r.setReasonPhrase(reason);
            ToHeader to = (ToHeader) r.getHeader(ToHeader.NAME);
            if (code > 100 && to.getTag() == null) to.setTag(req.tag != null ? req.tag : org.zoolu.c.g.f.g());
            if (contact != null) r.setHeader(H.createContactHeader(org.zoolu.c.g.f.addr(contact)));
            // JAIN-SIP requires Expires in a 2xx to SUBSCRIBE.
            if (code / 100 == 2 && req.c(Request.SUBSCRIBE) && r.getHeader(ExpiresHeader.NAME) == null) {
                ExpiresHeader x = (ExpiresHeader) req.msg.getHeader(ExpiresHeader.NAME);
                r.setHeader(x != null ? x : H.createExpiresHeader(3600));
            }
            e m = new e(r);
            m.st = req.st;
            return m;
        } catch (Exception x) {
            throw new IllegalArgumentException(x);
        }
    }

    public static e a(org.zoolu.c.g.f p, b requestUri, a to, a from, a contact, String sdp) {
        e m = a(p, Request.INVITE, requestUri, to, from, contact, p.f(), org.zoolu.c.g.f.e(), null);
        if (sdp != null) m.a("application/sdp", sdp);
        return m;
    }

    public static e a(org.zoolu.c.g.f p, String method, b requestUri, a to, a from, a contact, String callId, long cseq, String localTag) {
        try {
            Request r = org.zoolu.c.g.f.M.createRequest(org.zoolu.c.g.f.uri(requestUri), method,
                    H.createCallIdHeader(callId), H.createCSeqHeader(cseq, method),
                    H.createFromHeader(org.zoolu.c.g.f.addr(from), localTag != null ? localTag : org.zoolu.c.g.f.g()),
                    H.createToHeader(org.zoolu.c.g.f.addr(to), null),
                    Collections.singletonList(p.via()), H.createMaxForwardsHeader(70));
            if (contact != null) r.addHeader(H.createContactHeader(org.zoolu.c.g.f.addr(contact)));
            // JAIN-SIP requires Subscription-State in a NOTIFY.
            if (method.equals(Request.NOTIFY)) r.addHeader(H.createSubscriptionStateHeader(SubscriptionStateHeader.ACTIVE));
            return new e(r);
        } catch (Exception x) {
            throw new IllegalArgumentException(x);
        }
    }
}
