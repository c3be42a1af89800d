// Stand-in for the bundled SIP library's call listener. Only the events the app handles.
package org.zoolu.c.c;

public interface e {
    /** 200 to the INVITE; the ACK is sent. */
    void a(a call, String reason, org.zoolu.c.f.e resp);

    /** 183 with SDP (early media). */
    void a(a call, org.zoolu.c.f.e resp);

    /** A new incoming call. */
    void a(f call, org.zoolu.c.a.a caller);

    /** Final failure response. */
    void b(a call, String reason, org.zoolu.c.f.e resp);

    /** 180 Ringing. */
    void b(a call, org.zoolu.c.f.e resp);

    /** BYE received. */
    void c(a call, org.zoolu.c.f.e bye);

    /** No answer before the INVITE timed out; resp is null. */
    void d(a call, org.zoolu.c.f.e resp);

    /** CANCEL of the unanswered incoming call. */
    void e(a call, org.zoolu.c.f.e cancel);
}
