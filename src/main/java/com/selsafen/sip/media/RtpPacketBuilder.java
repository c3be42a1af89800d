/*
 * Builds a byte packet around dataValue using the array held by a new b. It copies in a fixed
 * prefix from a.a, then 12 bytes derived from a timestamp value, a 5-character token and the
 * payload. Each call creates a new token.
 */
package com.selsafen.sip.media;

import java.math.BigInteger;
import java.util.Random;

import org.zoolu.d.a.a;
import org.zoolu.d.a.b;
import org.zoolu.d.a.c;
import org.zoolu.e.o;

public final class RtpPacketBuilder {

    public static byte[] buildPacket(byte[] dataValue) {


        b p = new b();

        b.a(1, p.a, 0);


        // random value between 1000 and 9000
        long currentTimestamp = o.a(8001) + 1000;

        byte[] extension_timestamp = c.a(BigInteger.valueOf(currentTimestamp));

        System.arraycopy(a.a, 0, p.a, 4, a.a.length);
        // System.arraycopy needs at least 12 bytes from c.a and enough room in p.a. Otherwise it
        // throws IndexOutOfBoundsException.
        System.arraycopy(extension_timestamp, 0, p.a, 4 + a.a.length, 12);

        // generate token
        Random rand = new Random();
        int len = 5;
        StringBuilder token = new StringBuilder(len);
        // The string holds 26 letters and 40 digits, so each token character is a digit with
        // probability 40/66.
        String alphaNumeric = "abcdefghijklmnopqrstuvwxyz7599466483973386934226859583984648543683";

        for (int i = 0; i < len; i++) {
            token.append(alphaNumeric.charAt(rand.nextInt(alphaNumeric.length())));
        }

        p.a(6, token.toString().getBytes());
        p.a(10, dataValue);
        return p.a();
    }
}
