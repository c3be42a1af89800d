package com.selsafen.sip.call;

import com.selsafen.sip.codec.Codec;

/**
 * Holds the negotiated stream settings that CallSession hands to the media streams.
 */
public interface CallListener {

    final class StreamConfig {
        public int payloadType;
        public Codec codec;
        public MediaSession session;
    }
}
