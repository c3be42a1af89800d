// Stand-in for the bundled SIP library's provider listener: takes the incoming requests of a method.
package org.zoolu.c.g;

import org.zoolu.c.f.e;

public interface g {
    void a(f provider, e request);
}
