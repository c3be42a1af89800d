// Stand-in for the bundled SIP library's number tool. Only the 12-byte form.
package org.zoolu.d.a;

import java.math.BigInteger;

public class c {
    /** The value big-endian, left-padded with zeros to 12 bytes. */
    public static byte[] a(BigInteger v) {
        byte[] b = v.toByteArray();
        if (b.length >= 12) return b;
        byte[] r = new byte[12];
        System.arraycopy(b, 0, r, 12 - b.length, b.length);
        return r;
    }
}
