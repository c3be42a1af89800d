// Stand-in for the bundled SIP library's SDP tools. Only the offer/answer narrowing.
package org.zoolu.b;

import java.util.Vector;

public class e {
    /** The local descriptor narrowed to the media types and formats both offer. */
    public static i a(i local, i remote) {
        i out = new i(local.b, local.c, local.d, local.e);
        for (c m : local.g) {
            c r = remote.a(m.a.a());
            if (r == null) continue;
            Vector<String> f = new Vector<>(m.a.formats);
            f.retainAll(r.a.formats);
            Vector<a> attrs = new Vector<>();
            for (a x : m.attrs) {
                boolean perFormat = x.n.equals("rtpmap") || x.n.equals("fmtp");
                if (!perFormat || x.v != null && f.contains(x.v.split(" ", 2)[0])) attrs.add(x);
            }
            out.g.add(new c(new d(m.a.type, m.a.port, m.a.transport, f), m.conn, attrs));
        }
        return out;
    }
}
