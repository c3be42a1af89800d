// Stand-in for the bundled SIP library's call base: what every call has, its Call-ID. Only the Call-ID.
package org.zoolu.c.c;

public class a {
    volatile String id;

    public final String a() {
        return id;
    }
}
