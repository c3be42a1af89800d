/*
 * Checks parseCodec on a minimal SDP whose audio line uses port 40000 and lists the given payload
 * numbers.
 */
package com.selsafen.sip.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.zoolu.b.i;

/** Reading the negotiated codec and media port out of an SDP. */
public class CodecRegistryTest {

    private static i sdp(String formats) {
        return new i("v=0\r\no=1001 0 0 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 40000 RTP/AVP "
                + formats + "\r\n");
    }

    @Test
    public void g729IsTakenFromTheAudioLine() {
        // Payload 0 is not known, so the first known format, 18, is picked ahead of 101.
        CodecRegistry.StreamConfig config = CodecRegistry.parseCodec(sdp("0 18 101"));
        assertEquals(18, config.payloadType);
        assertEquals("G729", config.codec.getEncodingName());
        assertEquals(40000, config.session.getLocalPort());
        assertEquals(8000, config.session.getSampleRate());
    }

    @Test
    public void noKnownCodecGivesNone() {
        // None of 0, 8 or 101 is a known codec, so no config is returned.
        assertNull(CodecRegistry.parseCodec(sdp("0 8 101")));
    }
}
