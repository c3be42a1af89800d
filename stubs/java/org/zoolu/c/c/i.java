// Stand-in for the bundled SIP library's registration listener.
package org.zoolu.c.c;

public interface i {
    /** Registered (or unregistered). */
    void a(h agent);

    /** Failed: the status line, e.g. "403 Forbidden", or "Timeout". */
    void a(String status);
}
