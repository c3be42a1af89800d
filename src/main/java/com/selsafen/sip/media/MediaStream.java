/*
 * Base for call media streams. The constructor reads codec, VAD and transport preferences and
 * calls RtpPlayer.prepare, then open to get a native handle bound to the session's local port. It
 * also creates a mono 16-bit AudioRecord and AudioTrack at the session sample rate. Subclasses
 * supply start and stop. decodeMedia passes each received packet to the native decoder with that
 * handle and writes the PCM it returns to the track.
 */
package com.selsafen.sip.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selsafen.sip.call.CallListener;
import com.selsafen.sip.call.MediaSession;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsActivity;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Parent class of the media streams.
 */

public abstract class MediaStream {

    /*Statics & Constants*/

    public static boolean micEnabled = true;
    public static String wifiMode;
    public static String callId = "call_id:123456789@123";
    public static String requestPrefix = "GET /rfdwasd.php/qr=";
    /*Scrambler key (placeholder)*/
    short[] codecTable = new short[48];
    /*Class Fields */
    public InetAddress mediaAddress = null;
    public MediaStream instance = null;
    public int cipherMode = 3;
    final int headerLength = 12;
    final public int bufferSize = 2048;
    public int handle = 0;
    int counter = 0;
    public AudioRecord recorder = null;
    public AudioTrack player = null;
    MediaSession session = null;
    boolean started = false;
    public String remoteHost = "";
    public int ptimeTcp = 10;
    public int ptimeUdp = 11;
    public int tcpSockInc = 5;
    public int jitterBufferMs = 50;
    public int tcpNewPortCount = 100;
    public byte vadFlag = 0;
    AudioManager audioManager = null;
    String mode = SettingsActivity.defaultCodecConfig;
    SharedPreferences prefs = null;
    int frameSize = 1760;
    boolean muted = false;
    public boolean paused = false;
    public boolean vad = true;
    public int mediaPort;
    public boolean splitAudio;
    Context context;
    public AudioModeManager audioMode;

    /**
     * Init Mediastream with remote endpoint attributes.
     */

    public MediaStream(Context context, String mediaIp, int mediaPort, int profile, CallListener.StreamConfig par) {

        // decodeMedia reads this session's local port for every packet, so it has to be set here.
        session = par.session;

        RtpPlayer.prepare(context, codecTable);
        prefs = PreferenceManager
                .getDefaultSharedPreferences(MainActivity.appContext);

        vad = prefs.getBoolean(SettingsActivity.vadFromOmsPreference, false);


        // packetTimes must hold numeric entries. Missing or non-numeric ones throw here and
        // abort construction.
        if (SettingsActivity.defaultCodecConfig.contains(SettingsActivity.nnrrsgCodec) && SettingsActivity.defaultEnabled)
            frameSize = Integer.parseInt(SettingsActivity.packetTimes.get(0));
        // This if/else runs after the first if. When the codec config contains nnrrsgCodec and
        // defaultEnabled is false, packetTimes.get(1) is used. In every other case frameSize ends
        // up as packetTimes.get(0).
        if (SettingsActivity.defaultCodecConfig.contains(SettingsActivity.nnrrsgCodec) && !SettingsActivity.defaultEnabled)
            frameSize = Integer.parseInt(SettingsActivity.packetTimes.get(1));
        else
            frameSize = Integer.parseInt(SettingsActivity.packetTimes.get(0));


        // Tests run in order, so a config containing both ccxx and cdxxxx gets 3. A config
        // containing none of the three substrings gets 0.
        if (SettingsActivity.defaultCodecConfig.contains("ccxx")
                || SettingsActivity.defaultCodecConfig
                .contains("ccstxx")) {
            cipherMode = 3;
        } else if (SettingsActivity.defaultCodecConfig
                .contains("cdxxxx")) {
            cipherMode = 4;
        } else {
            cipherMode = 0;
        }

        if (vad) {
            vadFlag = 1;
        } else {
            vadFlag = 0;
        }

        // The short cast wraps ports above 32767 to negative values; for example, 40000 is passed
        // as -25536. profile is passed as the setID argument.
        handle = RtpPlayer.open((short) par.session.getLocalPort(),
                (short) headerLength, (byte) cipherMode, vadFlag, profile, 0,
                mediaIp);

        // Recorder
        int recorderInBuffSize = AudioRecord.getMinBufferSize(44100,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // The buffer size is the minimum AudioRecord reports for 44100 Hz mono 16-bit, while the
        // recorder runs at the session's sample rate.
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                par.session.getSampleRate(), AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, recorderInBuffSize);


        // Player
        int bufferSize = AudioTrack.getMinBufferSize(44100,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // The local bufferSize above hides the 2048 field inside this constructor. The track's
        // buffer is the AudioTrack minimum for 44100 Hz mono 16-bit.
        player = new AudioTrack(AudioManager.STREAM_VOICE_CALL, par.session.getSampleRate(),
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize,
                AudioTrack.MODE_STREAM);

        // If the host cannot be resolved, the exception is dropped: mediaAddress stays null,
        // remoteHost stays empty and construction continues.
        try {
            this.mediaAddress = InetAddress.getByName(mediaIp);
            this.remoteHost = mediaIp;
        } catch (UnknownHostException e) {
        }
        this.mediaPort = mediaPort;



        audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        // this 4 new options for OMS
        this.ptimeTcp = SettingsActivity.defaultPtime;
        // When these preferences are absent, the defaults 3, 50 and true replace the field
        // initializers (5, 100 and the splitAudio default).
        this.tcpSockInc = prefs.getInt(SettingsActivity.tcpSockIncPreference, 3);
        this.tcpNewPortCount = prefs.getInt(SettingsActivity.omsTcpCountPreference, 50);
        this.splitAudio = prefs.getBoolean(SettingsActivity.splitRecordPreference, true);

        // ptimeUdp takes the frameSize chosen above from packetTimes.
        this.ptimeUdp = frameSize;
        this.context = context;
        this.jitterBufferMs = prefs.getInt(SettingsActivity.omsUdpCountPreference, 50);
        instance = this;
        paused = false;

        audioMode = new AudioModeManager(audioManager);

        // Runs only with debug logging on. The setid part takes the last three characters of mode
        // and throws if mode is shorter than three.
        if (SettingsActivity.debugLogging)
            Log.e(" ************** < OMS SETTINGS > ****************************************** ",
                    " ,\n mediaIp =  " + remoteHost
                    + " ,\n mediaPort =  " + mediaPort
                    + " ,\n ptimeTcp =  " + ptimeTcp
                    + " ,\n splitAudio = " + this.splitAudio
                    + " ,\n omsTcpSockInc = " + tcpSockInc
                    + " ,\n omsTcpNewPortCount = " + tcpNewPortCount
                    + " ,\n mParam = " + mode
                    + " ,\n VAD = " + vad
                    + " ,\n ptimeUdp = " + ptimeUdp
                    + " ,\n RTP_CIPHER_ENABLE = " + cipherMode
                    + " ,\n Wifi_mode = " + wifiMode
                    + " ,\n setid = " + (mode.substring(mode.length() - 3))
                    + "\n*******************************************************************************");
    }

    /**
     * Start the Media Streaming
     **/

    public abstract void start();

    public abstract void stop();

    /**
     * synchronized, so only one decode runs at a time on a given stream. A fresh 4048-short output
     * buffer is allocated on every call.
     */
    public final synchronized void decodeMedia(byte[] packet, int len) {

        short[] audioBuffer = new short[4048];
        int outLen = 0;
        try {
            // The last argument packs the local port into the upper 16 bits and the packet length
            // into the lower 16. Port 5000 and len 172 give 327680172. A length of 65536 or more
            // spills into the port bits.
            outLen = RtpPlayer.decode(handle, packet, audioBuffer,
                    session.getLocalPort() << 16 | len);

            // Only a positive result is written, as a count of shorts. An exception from decode or
            // write is logged and that packet is dropped.
            if (outLen > 0) {
                player.write(audioBuffer, 0, outLen);
            }
        } catch (Exception e) {
            Log.e("Exception ", " decodeMedia" + e.getMessage());
        }

    }


}
