// Stand-in for the bundled SIP library's message: a view over a JAIN-SIP request or response.
// Only the accessors the app calls.
package org.zoolu.c.f;

import java.nio.charset.StandardCharsets;

import javax.sip.ServerTransaction;
import javax.sip.header.EventHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.HeaderAddress;
import javax.sip.header.ToHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.zoolu.c.e.ac;
import org.zoolu.c.e.m;
import org.zoolu.c.g.f;

public class e {
    public final Message msg;
    /** The server transaction of a received request, and of the responses made for it. */
    public ServerTransaction st;
    /** To tag that responses made for this request carry; a new one when null. */
    public String tag;

    public e(Message msg) {
        this.msg = msg;
    }

    /** A name address header such as From or To. */
    public static final class N {
        final HeaderAddress h;

        N(HeaderAddress h) {
            this.h = h;
        }

        public org.zoolu.c.a.a a() {
            return new org.zoolu.c.a.a(h.getAddress().toString());
        }
    }

    /** A status line. */
    public static final class S {
        final int code;

        S(int code) {
            this.code = code;
        }

        public int a() {
            return code;
        }
    }

    public final void a(m h, boolean top) {
        try {
            Header x = f.H.createHeader(h.n, h.v);
            if (top) msg.addFirst(x);
            else msg.addLast(x);
        } catch (Exception ex) {
            throw new IllegalArgumentException(h.n, ex);
        }
    }

    public final void a(ac h) {
        a(h, false);
    }

    public final void a(String contentType, String body) {
        try {
            String[] t = contentType.split("/", 2);
            msg.setContent(body, f.H.createContentTypeHeader(t[0], t[1]));
        } catch (Exception ex) {
            throw new IllegalArgumentException(contentType, ex);
        }
    }

    public final boolean c(String method) {
        return msg instanceof Request && ((Request) msg).getMethod().equals(method);
    }

    /** The first line: request line or status line. */
    public final String p() {
        String s = msg.toString();
        return s.substring(0, s.indexOf("\r\n"));
    }

    public final N q() {
        return new N((FromHeader) msg.getHeader(FromHeader.NAME));
    }

    public final N r() {
        return new N((ToHeader) msg.getHeader(ToHeader.NAME));
    }

    /** The sender: the From URI as text. */
    public final m E() {
        return new m(FromHeader.NAME, ((FromHeader) msg.getHeader(FromHeader.NAME)).getAddress().getURI().toString());
    }

    public final String I() {
        byte[] b = msg.getRawContent();
        return b == null || b.length == 0 ? null : new String(b, StandardCharsets.UTF_8);
    }

    public final m O() {
        EventHeader h = (EventHeader) msg.getHeader(EventHeader.NAME);
        return h == null ? null : new m(EventHeader.NAME, h.getEventType());
    }

    public final m e(String name) {
        Header h = msg.getHeader(name);
        if (h == null) return null;
        String s = h.toString();
        return new m(name, s.substring(s.indexOf(':') + 1).trim());
    }

    public final boolean d(String name) {
        return msg.getHeader(name) != null;
    }

    public final S o() {
        return msg instanceof Response ? new S(((Response) msg).getStatusCode()) : null;
    }

    @Override
    public String toString() {
        return msg.toString();
    }
}
