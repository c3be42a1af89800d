// Stand-in for the bundled SIP library's name address: optional display name and a SIP URL.
// No header parameters.
package org.zoolu.c.a;

public class a {
    public b b;
    private String name;

    /** From "user@host[:port]", a SIP URI or a name address such as "Bob" <sip:bob@host>. */
    public a(String s) {
        int i = s.indexOf('<');
        if (i >= 0) {
            name = s.substring(0, i).replace("\"", "").trim();
            if (name.isEmpty()) name = null;
            s = s.substring(i + 1, s.indexOf('>', i));
        }
        this.b = org.zoolu.c.a.b.parse(s);
    }

    public a(b url) {
        this.b = url;
    }

    @Override
    public String toString() {
        return (name == null ? "" : "\"" + name + "\" ") + "<" + b + ">";
    }
}
