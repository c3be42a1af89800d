package com.selsafen.sip.codec;

/**
 * An audio codec as named in an SDP rtpmap line.
 */
public final class Codec {
    private final String encodingName;
    private final int clockRate;

    public Codec(String encodingName, int clockRate) {
        this.encodingName = encodingName;
        this.clockRate = clockRate;
    }

    public String getEncodingName() {
        return encodingName;
    }

    public int getClockRate() {
        return clockRate;
    }
}
