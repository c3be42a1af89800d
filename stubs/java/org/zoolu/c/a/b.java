// Stand-in for the bundled SIP library's SIP URL: user, host and optional port, written as "sip:user@host:port".
// URI parameters are dropped.
package org.zoolu.c.a;

public class b {
    private final String user;
    private final String host;

    public b(String user, String host) {
        this.user = user == null || user.isEmpty() ? null : user;
        this.host = host;
    }

    public b(String host, int port) {
        this(null, host, port);
    }

    public b(String user, String host, int port) {
        this(user, port > 0 ? host + ":" + port : host);
    }

    /** Reads "sip:user@host:port;params" or "user@host[:port]". */
    static b parse(String s) {
        s = s.trim().replaceFirst("^sips?:", "");
        int i = s.indexOf(';');
        if (i >= 0) s = s.substring(0, i);
        i = s.indexOf('@');
        return i < 0 ? new b(null, s) : new b(s.substring(0, i), s.substring(i + 1));
    }

    public final String a() {
        return user;
    }

    @Override
    public String toString() {
        return "sip:" + (user == null ? "" : user + "@") + host;
    }
}
