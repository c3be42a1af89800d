/*
 * Sends microphone audio as UDP datagrams to the media address and receives the far end's audio
 * through UdpReceiver threads. start() prepares the audio devices and runs SendLoop, which only
 * launches a worker thread. The worker builds each packet from 160-sample reads and picks raw,
 * RTP-wrapped or trimmed framing from the codec settings. Every jitterBufferMs packets it moves to
 * a new local socket with a new receiver. The RTP header state is static, so every instance shares
 * it. releaseIfDone closes the codec handle once the worker has finished and stop() has been
 * called.
 */
package com.selsafen.sip.media.udp2;

import android.content.Context;
import android.util.Log;

import com.selsafen.sip.call.CallListener;
import com.selsafen.sip.media.AudioModeManager;
import com.selsafen.sip.media.MediaStream;
import com.selsafen.sip.media.RtpPacketBuilder;
import com.selsafen.sip.media.RtpPlayer;
import com.selsafen.sip.rtp.RtpHeader;
import com.selsafen.ui2.SettingsActivity;
import com.selsafen.utils.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;

public final class UdpAudioStream extends MediaStream {
    /**
     * Shared by all instances and never reset, so sequence numbers and timestamps carry on across
     * calls.
     */
    static int sequenceNumber = 5678;
    static long timestamp = System.currentTimeMillis();
    /**
     * One RTP buffer is reused for every packet, and buildRtpPacket copies out only the used
     * length.
     */
    static byte[] rtpBuffer = new byte[2048];
    static RtpHeader rtpPacket = new RtpHeader(rtpBuffer, rtpBuffer.length);
    Thread sendThread = null;
    boolean running = true;
    boolean finished = false;
    boolean senderStarted = false;
    /**
     * Samples per packet; 1760 is the fallback when ptimeUdp is 0.
     */
    int packetSize = 1760;
    /**
     * Packets sent on the current socket; reaching jitterBufferMs triggers a socket change.
     */
    int sentCount = 0;
    boolean stopped = false;

    public UdpAudioStream(Context context, String remoteHost, int remotePort, int packetDuration, CallListener.StreamConfig config) {
        super(context, remoteHost, remotePort, packetDuration, config);
    }

    /**
     * Puts the payload into the shared RTP packet after its header and CSRC list,
     * then advances timestamp and sequence number.
     */
    static byte[] buildRtpPacket(byte[] payload) {
        // 18 is the static RTP payload type for G.729.
        rtpPacket.setPayloadType(18);
        // If the length is under 12, the payload is not copied, but the timestamp and sequence
        // number still advance.
        if (rtpPacket.length >= 12) {
            // The low 4 bits of the first byte give the CSRC count, each entry taking 4 bytes
            // after the 12-byte fixed header; with a count of 0 the payload starts at byte 12.
            int offset = (rtpPacket.buffer[0] & 0xf) * 4 + 12;
            for (int i = 0; i < payload.length; i++) {
                rtpPacket.buffer[offset + i] = payload[i];
            }
            rtpPacket.length = offset + payload.length;
        }
        rtpPacket.setTimestamp(timestamp);
        rtpPacket.setSequenceNumber(sequenceNumber++);
        // G.729 carries 80 samples in 10 bytes, so a 40-byte payload advances the timestamp by 320.
        timestamp += (long) (payload.length * 8);
        return Arrays.copyOf(rtpPacket.buffer, rtpPacket.length);
    }

    @Override
    public final void start() {
        audioMode.enterCallModeFor();
        recorder.startRecording();
        player.play();
        // SendLoop returns right after launching the worker, so sendThread ends almost at once.
        this.sendThread = new Thread(new SendLoop());
        this.sendThread.start();
    }

    final class SendLoop implements Runnable {
        public final void run() {
            // Both start false for this run. The worker sets finished when its loop ends, and
            // senderStarted is set once the worker is launched.
            finished = false;
            senderStarted = false;
            new Thread(new Runnable() {
                public final void run() {
                    DatagramSocket socket = null;
                    UdpReceiver connection = null;
                    try {
                        // With ptimeUdp 2 a packet is 320 samples, read as two 160-sample chunks.
                        packetSize = ptimeUdp * 160;
                        byte[] keepaliveData = NetworkUtils.buildPacket();

                        socket = new DatagramSocket();
                        connection = new UdpReceiver(socket, instance, 0);
                        connection.start();

                        // While paused, three keepalive packets go out 100 ms apart from the new
                        // socket before any audio.
                        if (paused) {
                            DatagramPacket packet = new DatagramPacket(keepaliveData, keepaliveData.length, mediaAddress, mediaPort);
                            socket.send(packet);
                            Thread.sleep(100);
                            socket.send(packet);
                            Thread.sleep(100);
                            socket.send(packet);
                        }
                    } catch (Exception e) {
                    }

                    int packetLength;
                    if (packetSize == 0) {
                        packetSize = 1760;
                    }
                    int cnt = 0;
                    int len, encLen;
                    while (running) {
                        short[] decodedData = new short[4048];
                        byte[] encodedData = new byte[4048];
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1000);
                        if (micEnabled) {
                            int i = 0;
                            // Reads 160 samples at a time until packetSize is reached, encoding
                            // and appending each chunk. If each chunk encodes to 20 bytes, 320
                            // samples give a 40-byte payload.
                            while (i < packetSize) {
                                len = recorder.read(decodedData, 0, 160);
                                encLen = RtpPlayer.encode(handle, decodedData, 0, encodedData, len, len, 0);
                                outputStream.write(encodedData, 0, encLen);
                                i += 160;
                            }

                            byte[] audioBytes = outputStream.toByteArray();
                            packetLength = audioBytes.length;
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            DatagramPacket packet;
                            // With nnrrsgCodec configured, the payload is wrapped by
                            // buildRtpPacket whatever defaultEnabled is. Otherwise, without
                            // ccsTxCodec the raw encoded bytes are sent, and with it the payload
                            // is cut to a multiple of 20 bytes and wrapped by RtpPacketBuilder.
                            if (SettingsActivity.defaultCodecConfig.contains(SettingsActivity.nnrrsgCodec) && SettingsActivity.defaultEnabled == false) {
                                byte[] bytesToUse = buildRtpPacket(Arrays.copyOfRange(audioBytes, 0, packetLength));
                                packet = new DatagramPacket(bytesToUse, bytesToUse.length, mediaAddress, mediaPort);
                                // sentCount is checked before its increment after the send, so
                                // with jitterBufferMs 50 the first socket change comes on packet
                                // 51 and later ones every 50 packets. The change happens before
                                // the send, so this packet already leaves from the new socket. The
                                // old socket is left to the old receiver.
                                if (sentCount == jitterBufferMs) {
                                    try {
                                        socket = new DatagramSocket();
                                        if (connection != null) {
                                            connection.running = false;
                                        }
                                        connection = new UdpReceiver(socket, instance, cnt);
                                        connection.start();
                                        sentCount = 0;
                                    } catch (SocketException e) {
                                        // If a new socket cannot be opened, the current socket and
                                        // receiver stay and sentCount is not reset, so the change
                                        // is tried again on the next packet.
                                        e.printStackTrace();
                                    }
                                }
                            } else if (SettingsActivity.defaultCodecConfig.contains(SettingsActivity.nnrrsgCodec) && SettingsActivity.defaultEnabled) {
                                byte[] bytesToUse = buildRtpPacket(Arrays.copyOfRange(audioBytes, 0, packetLength));
                                packet = new DatagramPacket(bytesToUse, bytesToUse.length, mediaAddress, mediaPort);
                                if (sentCount == jitterBufferMs) {
                                    try {
                                        socket = new DatagramSocket();
                                        if (connection != null) {
                                            connection.running = false;
                                        }
                                        connection = new UdpReceiver(socket, instance, cnt);
                                        connection.start();
                                        sentCount = 0;
                                    } catch (SocketException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else if (!SettingsActivity.defaultCodecConfig.contains(SettingsActivity.ccsTxCodec)) {
                                if (SettingsActivity.debugLogging) {
                                    Log.e("settings", " , count= " + sentCount + " , UdpPortCount = " + jitterBufferMs + " , mparam = " + SettingsActivity.defaultCodecConfig + " , ptime =" + (packetSize / 160) + " , encLen= " + packetLength + ", wifi =" + SettingsActivity.defaultEnabled);
                                }
                                if (sentCount == jitterBufferMs) {
                                    try {
                                        socket = new DatagramSocket();
                                        if (connection != null) {
                                            connection.running = false;
                                        }
                                        connection = new UdpReceiver(socket, instance, cnt);
                                        connection.start();
                                        sentCount = 0;
                                    } catch (SocketException e) {
                                        e.printStackTrace();
                                    }
                                }
                                packet = new DatagramPacket(audioBytes, packetLength, mediaAddress, mediaPort);
                            } else {
                                // Drops the tail that does not fill 20 bytes; for example, 47
                                // bytes become 40.
                                byte[] trimmed = Arrays.copyOf(audioBytes, packetLength - (packetLength % 20));
                                byte[] bytesToUse = RtpPacketBuilder.buildPacket(trimmed);
                                packetLength = bytesToUse.length;
                                if (sentCount == jitterBufferMs) {
                                    try {
                                        socket = new DatagramSocket();
                                        if (connection != null) {
                                            connection.running = false;
                                        }
                                        connection = new UdpReceiver(socket, instance, cnt);
                                        connection.start();
                                        sentCount = 0;
                                    } catch (SocketException e) {
                                        e.printStackTrace();
                                    }
                                }
                                packet = new DatagramPacket(bytesToUse, packetLength, mediaAddress, mediaPort);
                            }
                            try {
                                // An empty payload is not sent, yet both counters still advance; a
                                // send that throws is printed and not counted.
                                if (packetLength > 0) {
                                    socket.send(packet);
                                }
                                cnt++;
                                sentCount++;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Reached only after running is cleared. Setting finished and then calling
                    // releaseIfDone frees the codec if stop() has already run.
                    socket.close();
                    finished = true;
                    releaseIfDone();
                }
            }).start();
            senderStarted = true;
        }
    }

    @Override
    public final void stop() {
        // stopped is set before running is cleared, so when the worker leaves its loop,
        // releaseIfDone finds it true and can close the codec handle.
        stopped = true;
        running = false;
        try {
            player.stop();
            recorder.stop();
            recorder.release();
            player.release();

            AudioModeManager.restoreAudioMode();
        } catch (Exception e) {
            Log.e("stop", e.toString());
        }
        Log.d("Stop streaming....", "-");
    }

    /**
     * Closes the codec handle only when finished, senderStarted and stopped are all true. Resetting
     * stopped keeps it from closing twice.
     */
    final synchronized void releaseIfDone() {
        if (finished && senderStarted && stopped) {
            stopped = false;
            try {
                RtpPlayer.close(handle);
            } catch (Exception e) {
                Log.e("stop", e.toString());
            }
        }
    }
}
