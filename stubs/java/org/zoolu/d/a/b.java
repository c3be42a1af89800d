// Stand-in for the bundled SIP library's media packet builder: a 4-byte type, the marker a.a and a
// 12-byte value fill the head; items follow as 1-byte type, 2-byte big-endian length, value.
package org.zoolu.d.a;

import java.util.Arrays;

public class b {
    public byte[] a = new byte[1500];
    private int n = 4 + org.zoolu.d.a.a.a.length + 12;

    /** Writes value big-endian in 4 bytes at offset. */
    public static void a(int value, byte[] buf, int offset) {
        for (int i = 3; i >= 0; i--, value >>>= 8) buf[offset + i] = (byte) value;
    }

    public final void a(int type, byte[] value) {
        if (n + 3 + value.length > a.length) a = Arrays.copyOf(a, n + 3 + value.length);
        a[n++] = (byte) type;
        a[n++] = (byte) (value.length >> 8);
        a[n++] = (byte) value.length;
        System.arraycopy(value, 0, a, n, value.length);
        n += value.length;
    }

    /** The bytes written. */
    public final byte[] a() {
        return Arrays.copyOf(a, n);
    }
}
