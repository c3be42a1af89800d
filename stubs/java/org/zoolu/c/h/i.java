// Stand-in for the bundled SIP library's client transaction listener.
package org.zoolu.c.h;

import org.zoolu.c.f.e;

public interface i {
    /** Timeout. */
    void a(h t);

    /** Provisional response. */
    void a(h t, e resp);

    /** 2xx response. */
    void b(h t, e resp);

    /** Final failure response. */
    void c(h t, e resp);
}
