// Stand-in for the bundled SIP library's SDP attribute ("a=name:value"). Only what the app calls.
package org.zoolu.b;

public class a {
    final String n;
    final String v;

    public a(String name, String value) {
        this.n = name;
        this.v = value;
    }

    static a parse(String s) {
        int i = s.indexOf(':');
        return i < 0 ? new a(s, null) : new a(s.substring(0, i), s.substring(i + 1));
    }

    @Override
    public String toString() {
        return v == null ? n : n + ":" + v;
    }
}
