package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.selsafen.sip.media.RtpPlayer;
import com.skc.lite.app.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowAudioTrack;

/** Places calls from the dialler and listens to what the app plays. */
public abstract class CallTest extends HostedTest implements ShadowAudioTrack.OnAudioDataWrittenListener {
    final ByteArrayOutputStream played = new ByteArrayOutputStream();

    @Before
    public void listen() {
        ShadowAudioTrack.addAudioDataListener(this);
    }

    @After
    public void stopListening() {
        ShadowAudioTrack.removeAudioDataListener(this);
    }

    @Override
    public synchronized void onAudioDataWritten(AudioTrack track, byte[] audioData, AudioFormat format) {
        played.write(audioData, 0, audioData.length);
    }

    synchronized int playedSamples() {
        return played.size() / 2;
    }

    /** Dials the number from the signed-in dialler; the in-call statuses shown go to shown. */
    MainActivity dial(String number, List<String> shown) throws Exception {
        MainActivity main = signIn();
        main.numberInput.setText(number);
        main.findViewById(R.id.phone_dial).performClick();
        watch(main, shown);
        return main;
    }

    /** Dials the number and waits until the call is connected, after trying and ringing. */
    MainActivity call(String number) throws Exception {
        List<String> shown = new ArrayList<>();
        MainActivity main = dial(number, shown);
        await("connected", () -> shown.contains("Connected"));
        assertEquals(Arrays.asList("Trying...", "Ringing", "Connected"), shown.subList(0, 3));
        return main;
    }

    /** Waits for played audio, and checks it follows the recorded 400 Hz tone. */
    void assertTonePlayed() {
        await("audio played", () -> playedSamples() > 8000);
        byte[] pcm;
        synchronized (this) {
            pcm = played.toByteArray();
        }
        int crossings = 0;
        double energy = 0;
        short last = 0;
        int from = 4000;
        int to = pcm.length / 2;
        for (int i = from; i < to; i++) {
            short s = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            if ((s >= 0) != (last >= 0)) {
                crossings++;
            }
            energy += (double) s * s;
            last = s;
        }
        double rate = crossings / (double) (to - from);
        assertTrue("zero-crossing rate " + rate, rate > 0.08 && rate < 0.12);
        assertTrue("energy", Math.sqrt(energy / (to - from)) > 1000);
    }

    /** The codec handle the next stream would get: the lowest one that is free. */
    static int freeCodecHandle() {
        int handle = RtpPlayer.open((short) 0, (short) 12, (byte) 0, (byte) 0, 0, 0, "127.0.0.1");
        RtpPlayer.close(handle);
        return handle;
    }
}
