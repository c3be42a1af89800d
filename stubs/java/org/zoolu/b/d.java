// Stand-in for the bundled SIP library's SDP media field ("m=type port transport formats").
// Only what the app calls.
package org.zoolu.b;

import java.util.Arrays;
import java.util.Vector;

public class d {
    final String type;
    final int port;
    final String transport;
    final Vector<String> formats;

    public d(String type, int port, String transport, Vector<String> formats) {
        this.type = type;
        this.port = port;
        this.transport = transport;
        this.formats = formats;
    }

    static d parse(String s) {
        String[] w = s.trim().split("\\s+");
        return new d(w[0], Integer.parseInt(w[1]), w[2], new Vector<>(Arrays.asList(w).subList(3, w.length)));
    }

    public final String a() {
        return type;
    }

    public final int b() {
        return port;
    }

    @Override
    public String toString() {
        return type + " " + port + " " + transport + (formats.isEmpty() ? "" : " " + String.join(" ", formats));
    }
}
