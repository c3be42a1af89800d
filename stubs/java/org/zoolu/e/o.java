// Stand-in for the bundled SIP library's random tools. Not cryptographic.
package org.zoolu.e;

import java.util.Random;

public class o {
    private static final Random R = new Random();

    /** A random 16-bit value. */
    public static int a() {
        return R.nextInt(1 << 16);
    }

    /** A random 32-bit value. */
    public static long b() {
        return R.nextInt() & 0xffffffffL;
    }

    public static int a(int n) {
        return R.nextInt(n);
    }
}
