// Stand-in for the bundled SIP library's dialog request factory: a request inside a JAIN-SIP dialog.
package org.zoolu.c.f;

import javax.sip.message.Request;

import org.zoolu.c.d.c;

public class b {
    public static e a(c dialog, String method) {
        try {
            Request r = dialog.d.createRequest(method);
            r.setHeader(dialog.p.via());
            return new e(r);
        } catch (Exception x) {
            throw new IllegalStateException(x);
        }
    }
}
