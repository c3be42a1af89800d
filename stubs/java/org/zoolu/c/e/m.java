// Stand-in for the bundled SIP library's generic header: a name and a text value. No parsing of the value.
package org.zoolu.c.e;

public class m {
    public final String n;
    public final String v;

    public m(String name, String value) {
        this.n = name;
        this.v = value;
    }

    /** The header's main value (for Event, the event package). */
    public final String a() {
        return v;
    }

    public final String e() {
        return v;
    }
}
