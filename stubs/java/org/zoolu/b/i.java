// Stand-in for the bundled SIP library's SDP session descriptor. Session-level lines other than
// o=, s=, c= and t= are dropped when parsing.
package org.zoolu.b;

import java.util.Vector;

public class i {
    /** The o=, s=, c= and t= values, without their "x=". */
    public String b;
    public String c;
    public String d;
    public String e;
    public Vector<org.zoolu.b.c> g = new Vector<>();

    public i(String owner, String address) {
        this(owner + " 0 0 IN IP4 " + address, "-", "IN IP4 " + address, "0 0");
    }

    public i(String origin, String session, String connection, String time) {
        this.b = origin;
        this.c = session;
        this.d = connection;
        this.e = time;
    }

    public i(String sdp) {
        org.zoolu.b.c m = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.length() < 2 || line.charAt(1) != '=') continue;
            String v = line.substring(2).trim();
            switch (line.charAt(0)) {
                case 'o': b = v; break;
                case 's': c = v; break;
                case 't': e = v; break;
                case 'm': g.add(m = new org.zoolu.b.c(org.zoolu.b.d.parse(v), null, null)); break;
                case 'c':
                    if (m == null) d = v;
                    else g.set(g.size() - 1, m = new org.zoolu.b.c(m.a, v, m.attrs));
                    break;
                case 'a': if (m != null) m.attrs.add(org.zoolu.b.a.parse(v)); break;
                default: break;
            }
        }
    }

    public final void a(org.zoolu.b.c media) {
        g.add(media);
    }

    public final void a(Vector<org.zoolu.b.c> media) {
        g.addAll(media);
    }

    /** The first media descriptor of this type, or null. */
    public final org.zoolu.b.c a(String type) {
        for (org.zoolu.b.c m : g) if (m.a.a().equals(type)) return m;
        return null;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("v=0\r\n");
        s.append("o=").append(b).append("\r\ns=").append(c).append("\r\n");
        if (d != null) s.append("c=").append(d).append("\r\n");
        s.append("t=").append(e).append("\r\n");
        for (org.zoolu.b.c m : g) s.append(m);
        return s.toString();
    }
}
