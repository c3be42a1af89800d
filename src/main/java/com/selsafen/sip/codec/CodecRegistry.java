package com.selsafen.sip.codec;

import com.selsafen.sip.call.CallListener;
import com.selsafen.sip.call.MediaSession;

import org.zoolu.b.i;

/**
 * The codecs the native library encodes: G.729 only (payload 18, 8000 Hz, 10-byte frames).
 */
public final class CodecRegistry implements CallListener {
    private static final int[] TYPES = {18};
    private static final Codec G729 = new Codec("G729", 8000);

    public static int[] getCodecTypes() {
        return TYPES.clone();
    }

    public static Codec getCodec(int payloadType) {
        return payloadType == 18 ? G729 : null;
    }

    /**
     * Reads the first audio line of the SDP and picks its first known format, for example
     * "m=audio 40000 RTP/AVP 18 101" gives payload 18 on port 40000. Null when none is known.
     */
    public static StreamConfig parseCodec(i sdp) {
        for (String line : sdp.toString().split("\r?\n")) {
            String[] f = line.trim().split(" +");
            if (!f[0].equals("m=audio") || f.length < 4) {
                continue;
            }
            for (int k = 3; k < f.length; k++) {
                Codec c = f[k].matches("\\d+") ? getCodec(Integer.parseInt(f[k])) : null;
                if (c != null) {
                    StreamConfig sc = new StreamConfig();
                    sc.payloadType = Integer.parseInt(f[k]);
                    sc.codec = c;
                    sc.session = new MediaSession(Integer.parseInt(f[1]), c.getClockRate());
                    return sc;
                }
            }
            return null;
        }
        return null;
    }
}
