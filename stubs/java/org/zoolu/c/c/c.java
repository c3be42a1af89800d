// Stand-in for the bundled SIP library's call listener adapter: every event ignored.
package org.zoolu.c.c;

import org.zoolu.c.f.e;

public abstract class c implements org.zoolu.c.c.e {
    public void a(a call, String reason, e resp) {}
    public void a(a call, e resp) {}
    public void a(f call, org.zoolu.c.a.a caller) {}
    public void b(a call, String reason, e resp) {}
    public void b(a call, e resp) {}
    public void c(a call, e bye) {}
    public void d(a call, e resp) {}
    public void e(a call, e cancel) {}
}
