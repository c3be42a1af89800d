package com.selsafen.sip.call;

/**
 * Local side of an audio stream: the SDP's audio port and the codec's clock rate.
 */
public final class MediaSession {
    private final int localPort;
    private final int sampleRate;

    public MediaSession(int localPort, int sampleRate) {
        this.localPort = localPort;
        this.sampleRate = sampleRate;
    }

    public int getLocalPort() {
        return localPort;
    }

    public int getSampleRate() {
        return sampleRate;
    }
}
