/*
 * Receives datagrams on its own thread and passes each payload to the MediaStream's decodeMedia.
 * It skips a 12-byte header when the configured codecs include nnrrsgCodec. Clearing running stops
 * it after the next datagram arrives. After 10 s with no datagram it closes the socket and ends,
 * and any other I/O error ends it without closing the socket.
 */
package com.selsafen.sip.media.udp2;

import com.selsafen.sip.media.MediaStream;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import com.selsafen.ui2.SettingsActivity;

public final class UdpReceiver extends Thread {
    private DatagramSocket socket;
    InetAddress address;
    int tid;
    MediaStream listener;
    int headerOffset;
    boolean running = true;

    public UdpReceiver(DatagramSocket datagramSocket, MediaStream mediaStream, int tid) {
        this.socket = datagramSocket;
        this.tid = tid;
        // The header choice is read from settings once, when the receiver is built.
        if (SettingsActivity.defaultCodecConfig.contains(SettingsActivity.nnrrsgCodec)) {
            this.headerOffset = 12;
        } else {
            this.headerOffset = 0;
        }
        try {
            this.socket.setSoTimeout(10000);
            this.address = InetAddress.getByName("localhost");
            this.listener = mediaStream;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void run() {
        byte[] packetBuffer = new byte[4024];
        DatagramPacket receivedPacket = new DatagramPacket(packetBuffer, packetBuffer.length);
        try {
            while (this.running) {
                this.socket.receive(receivedPacket);
                if (this.running) {
                    // The copy runs to the end of the 4024-byte buffer, so only the given length
                    // belongs to this datagram; a 52-byte RTP datagram yields 40 bytes of payload.
                    this.listener.decodeMedia(Arrays.copyOfRange(receivedPacket.getData(), headerOffset, receivedPacket.getData().length), receivedPacket.getLength() - headerOffset);
                } else {
                    return;
                }
            }
        } catch (SocketTimeoutException e) {
            this.socket.close();
            System.out.println("Socket Timeout");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
