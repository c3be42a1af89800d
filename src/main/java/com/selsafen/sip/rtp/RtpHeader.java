/*
 * Writes a 12-byte RTP header into a caller-supplied buffer: version 2 and payload type 15, then
 * sequence number, timestamp and SSRC in big-endian order, with the values taken from o.
 */
package com.selsafen.sip.rtp;

import org.zoolu.e.o;

public final class RtpHeader {

    public byte[] buffer;
    public int length;

    public RtpHeader(byte[] buffer, int length) {
        this.buffer = buffer;
        this.length = length;
        // Because length is raised to at least 12, every later length >= 12 check passes. The
        // buffer itself must hold 12 bytes, or the writes throw.
        if (this.length < 12) this.length = 12;

        // initializing header
        long ssrcValue = o.b();
        int sequenceNumberValue = o.a();
        long timestampValue = o.b();

        // header version
        if (this.length >= 12) buffer[0] = (byte) ((2 << 6) | (buffer[0] & ((1 << 6) - 1)));

        setPayloadType(15);
        setSequenceNumber(sequenceNumberValue);
        setTimestamp(timestampValue);
        setSsrc(ssrcValue);
    }

    /**
     * The last parameter is an end index, not a count. Bytes from end-1 down to offset take the
     * value's low bytes, so 0x1234 written to positions 2 to 4 gives buffer[2]=0x12 and
     * buffer[3]=0x34.
     */
    private static void writeBytes(long value, byte[] buffer, int offset, int length) {
        for (int i = length - 1; i >= offset; i--) {
            buffer[i] = (byte) (value % 256);
            value = (value >> 8);
        }
    }

    private void setSsrc(long value) {
        if (length >= 12) writeBytes(value, buffer, 8, 12);
    }

    public final void setPayloadType(int value) {
        // Keeps the marker bit (bit 7) and stores the low seven bits of value, so 15 becomes 0x0F.
        if (length >= 12) buffer[1] = (byte) ((buffer[1] & (1 << 7)) | (value & ((1 << 7) - 1)));
    }

    public final void setTimestamp(long value) {
        if (length >= 12) writeBytes(value, buffer, 4, 8);
    }

    public final void setSequenceNumber(int value) {
        if (length >= 12) writeBytes(value, buffer, 2, 4);
    }
}
