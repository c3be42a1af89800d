// Stand-in for the bundled SIP library's SDP media descriptor: m= line, optional c= line, attributes.
// Only what the app calls.
package org.zoolu.b;

import java.util.Vector;

public class c {
    public d a;
    final String conn;
    final Vector<org.zoolu.b.a> attrs;

    public c(d media, String connection, Vector<org.zoolu.b.a> attributes) {
        this.a = media;
        this.conn = connection;
        this.attrs = attributes != null ? attributes : new Vector<>();
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("m=").append(a).append("\r\n");
        if (conn != null) s.append("c=").append(conn).append("\r\n");
        for (org.zoolu.b.a x : attrs) s.append("a=").append(x).append("\r\n");
        return s.toString();
    }
}
