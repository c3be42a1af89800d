// Stand-in for the bundled SIP library's method name, the key under which a provider hands on requests.
package org.zoolu.c.g;

public class c {
    public final String m;

    public c(String method) {
        this.m = method;
    }
}
