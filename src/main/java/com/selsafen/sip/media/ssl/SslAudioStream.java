/*
 * Streams microphone audio to a media server over a small pool of TLS connections. start()
 * prepares the audio devices and launches a SendLoop thread. That thread first handshakes
 * socketCount SslConnection objects with the call id. It then encodes fixed-size frames and writes
 * each one to the connection in the slot chosen by the static sendIndex. Every tcpNewPortCount
 * frames, a short-lived thread opens a fresh connection, swaps it into that slot and advances
 * sendIndex. Each connection decodes incoming audio on its own receive thread. stop() clears
 * running, which ends the send loop, and the loop's cleanup then stops every connection.
 */
package com.selsafen.sip.media.ssl;

import android.content.Context;
import android.util.Log;

import com.selsafen.sip.call.CallListener;
import com.selsafen.sip.media.AudioModeManager;
import com.selsafen.sip.media.MediaStream;
import com.selsafen.sip.media.RtpPlayer;
import com.selsafen.ui2.SettingsActivity;

public final class SslAudioStream extends MediaStream {
    /**
     * Thread id handed to each new connection for logging. It is reset to 0 when a SendLoop starts
     * and bumped on every attempt, failed or not, including attempts made by rotation threads.
     */
    static int tidCounter = 0;
    /**
     * Slot that receives audio. Rotation threads write it and the send loop reads it, hence
     * volatile. Being static, it is shared by every instance and keeps its value from one call to
     * the next.
     */
    static volatile int sendIndex = 0;
    Thread sendThread = null;
    /**
     * Cleared by stop(), or by the send loop itself on a failed read or write. The handshake
     * retries and the rotation threads also check it.
     */
    boolean running = true;
    int queued = 0;
    int socketCount = tcpSockInc;

    public SslAudioStream(Context context, String remoteHost, int remotePort, int packetDuration, CallListener.StreamConfig config) {
        super(context, remoteHost, remotePort, packetDuration, config);
        Log.i("SSLAudio", "SSLAudio Initilized");
    }

    @Override
    public final void start() {
        audioMode.enterCallModeFor();
        recorder.startRecording();
        player.play();
        this.sendThread = new Thread(new SendLoop());
        this.sendThread.start();
    }

    final class SendLoop implements Runnable {
        public final void run() {
            int length;
            // Samples per frame are 160 per unit of ptimeTcp, so ptimeTcp 2 gives 320 samples.
            int ptime = ptimeTcp * 160;
            short[] encodedData = new short[4096];
            byte[] audioData = new byte[2048];
            running = true;
            player.play();
            recorder.startRecording();
            // One slot per pooled connection; a slot stays null until its handshake succeeds.
            final SslConnection[] streams = new SslConnection[socketCount];
            final byte[] packet = new byte[64];
            // The handshake packet is the call id bytes, zero-padded to 64 bytes, so the id must
            // fit in 64 bytes.
            byte[] cIdByte = callId.getBytes();

            for (int ind = 0; ind < cIdByte.length; ind++) {
                packet[ind] = cIdByte[ind];
            }
            int cnt;

            SslAudioStream.tidCounter = 0;
            for (int inc = 0; inc < socketCount; inc++) {
                cnt = 0;
                int tryCount;
                // A result of 1 stores the connection, whose receive thread send has already
                // started. A result of -1 ends the retries for this slot and leaves it null, and 0
                // retries.
                do {
                    SslConnection client = new SslConnection(remoteHost, mediaPort, instance, SslAudioStream.tidCounter++, ptimeTcp, "");
                    tryCount = client.send(packet, packet.length);
                    cnt++;
                    if (SettingsActivity.debugLogging) {
                        Log.e("SSL", "tryCount=" + tryCount + "---" + cnt + " ptime = " + ptimeTcp + " , omstcpNewPortCount = " + tcpNewPortCount + " , sockIncr" + socketCount + " , callID =" + callId);
                    }
                    if (tryCount == 1) {
                        streams[inc] = client;
                    }
                    // Stops retrying after 5 attempts, or once the stream is stopped.
                    if (cnt > 4 || !running) {
                        break;
                    }
                } while (tryCount == 0);
            }
            cnt = 0;
            while (running) {
                int samplesRead = 0;
                if (micEnabled) {
                    if (ptime == 0) {
                        ptime = 1600;
                    }
                    // Split mode reads the frame in 160-sample pieces at successive offsets and
                    // sums the counts; otherwise a single read asks for the whole frame.
                    if (splitAudio) {
                        for (int i = 0; i < ptime; i += 160) {
                            samplesRead += recorder.read(encodedData, i, 160);
                        }
                    } else {
                        samplesRead = recorder.read(encodedData, 0, ptime);
                    }

                    // A zero or negative sample count ends sending, and the connection cleanup
                    // after the loop runs.
                    if (samplesRead <= 0) {
                        running = false;
                        break;
                    }
                    length = RtpPlayer.encode(handle, encodedData, 0, audioData, samplesRead, samplesRead, 0);
                    if (SettingsActivity.debugLogging) {
                        Log.e("SSL----------->", "ptime=" + ptime + " , enc_len= " + length);
                    }
                    // Only frames of exactly ptimeTcp * 20 bytes are sent, for example 40 bytes
                    // for ptimeTcp 2; frames of any other size are dropped. That size is a
                    // multiple of 20, so it never equals 64, the length send reserves for the
                    // handshake.
                    // A slot left empty by a failed handshake drops the frame until rotation
                    // fills it.
                    SslConnection stream = streams[SslAudioStream.sendIndex];
                    // A failed write stops the whole stream instead of trying another slot.
                    if (length == ptimeTcp * 20 && stream != null && stream.send(audioData, length) == 0) {
                        running = false;
                        break;
                    }
                    queued = 0;
                    // Copied into a final local so the rotation thread can use the pool size as
                    // its modulus.
                    final int tempCount = socketCount;
                    queued++;
                    // cnt is checked before it is incremented, so with tcpNewPortCount 50 the
                    // first rotation happens on frame 51 and later ones every 50 frames.
                    if (cnt == tcpNewPortCount) {
                        // open a fresh connection and rotate it into the send slot
                        new Thread() {
                            public final void run() {
                                int tryCount;
                                int cnt = 0;
                                do {
                                    SslConnection client = new SslConnection(remoteHost, mediaPort, instance, SslAudioStream.tidCounter++, ptimeTcp, "");
                                    tryCount = client.send(packet, packet.length);
                                    // The new connection's receive thread is already running. The
                                    // old connection in this slot is told to stop, and it closes
                                    // its socket once its current read returns.
                                    if (tryCount == 1) {
                                        if (streams[SslAudioStream.sendIndex] != null) {
                                            streams[SslAudioStream.sendIndex].running = false;
                                        }
                                        streams[SslAudioStream.sendIndex] = client;
                                        // One write, so the send loop never reads an index past
                                        // the end.
                                        SslAudioStream.sendIndex = (SslAudioStream.sendIndex + 1) % tempCount;
                                    } else if (tryCount == -1) {
                                        // The reply named a missing or closing call, so the
                                        // connection now in the slot is stopped, and sendIndex
                                        // stays where it is.
                                        if (streams[SslAudioStream.sendIndex] != null) {
                                            streams[SslAudioStream.sendIndex].running = false;
                                        }
                                        return;
                                    }
                                    // Gives up after 3 attempts, or once the stream is stopped.
                                    cnt++;
                                    if (cnt > 2 || !running) {
                                        return;
                                    }
                                } while (tryCount == 0);
                            }
                        }.start();
                        cnt = 0;
                    }
                    cnt++;
                }
            }
            // Clearing running ends each connection's receive loop. Slots left null by a failed
            // handshake are skipped.
            try {
                for (int stId = 0; stId < socketCount; stId++) {
                    if (streams[stId] != null) {
                        streams[stId].running = false;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Clears running first, so the send loop ends at its next check, then stops the audio devices
     * and restores the audio mode. An exception at any step is logged and skips the steps after
     * it.
     */
    @Override
    public final void stop() {
        running = false;
        try {
            player.stop();
            recorder.stop();
            recorder.release();
            player.release();
            AudioModeManager.restoreAudioMode();
        } catch (Exception e) {
            Log.e("TCPAUDIO", e.toString());
            e.printStackTrace();
        }
    }
}
