/*
 * Checks the RTP header layout written by RtpHeader and the packets from
 * UdpAudioStream.buildRtpPacket, including how the sequence number and timestamp advance from one
 * packet to the next.
 */
package com.selsafen.sip.media.udp2;

import static org.junit.Assert.assertEquals;

import com.selsafen.sip.rtp.RtpHeader;

import org.junit.Test;

/** The RTP header and packet framing the nnrrsg codec config sends. */
public class RtpFramingTest {

    @Test
    public void headerFieldsAreBigEndianAfterTheVersion() {
        byte[] buffer = new byte[12];
        RtpHeader header = new RtpHeader(buffer, 4);
        assertEquals(12, header.length);
        // The top two bits hold the version, and 0x80 means version 2.
        assertEquals(0x80, buffer[0] & 0xc0);
        header.setPayloadType(18);
        header.setSequenceNumber(0x1234);
        header.setTimestamp(0x01020304L);
        // The payload type sits in the low seven bits of byte 1, under the marker bit.
        assertEquals(18, buffer[1] & 0x7f);
        // Sequence 0x1234 is written big-endian into bytes 2 and 3, and the timestamp into bytes 4
        // to 7.
        assertEquals(0x12, buffer[2]);
        assertEquals(0x34, buffer[3]);
        assertEquals(1, buffer[4]);
        assertEquals(4, buffer[7]);
    }

    @Test
    public void packetsCarryThePayloadAfterTheHeaderAndAdvanceSequenceAndTime() {
        byte[] first = UdpAudioStream.buildRtpPacket(new byte[]{1, 2, 3, 4});
        int sequence = ((first[2] & 0xff) << 8) | (first[3] & 0xff);
        // The top byte is widened to long so that the shift does not turn it negative.
        long time = ((first[4] & 0xffL) << 24) | ((first[5] & 0xff) << 16) | ((first[6] & 0xff) << 8) | (first[7] & 0xff);
        // 12 header bytes plus 4 payload bytes give 16, and the last payload byte is at index 15.
        assertEquals(16, first.length);
        assertEquals(18, first[1] & 0x7f);
        assertEquals(4, first[15]);
        byte[] second = UdpAudioStream.buildRtpPacket(new byte[40]);
        assertEquals(52, second.length);
        // The sequence number goes up by one per packet and wraps at 16 bits.
        assertEquals((sequence + 1) & 0xffff, ((second[2] & 0xff) << 8) | (second[3] & 0xff));
        long time2 = ((second[4] & 0xffL) << 24) | ((second[5] & 0xff) << 16) | ((second[6] & 0xff) << 8) | (second[7] & 0xff);
        // The timestamp advances by 8 per payload byte of the previous packet: 4 bytes give 32,
        // wrapped at 32 bits.
        assertEquals((time + 4 * 8) & 0xffffffffL, time2);
    }
}
