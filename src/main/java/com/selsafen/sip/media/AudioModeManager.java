/*
 * Saves and restores the device's audio mode, ringer mode and speakerphone state, and switches
 * audio into communication mode. The static methods share one static AudioManager, which
 * backupAudioMode fetches from MainActivity.appContext. backupAudioMode must therefore run before
 * restoreAudioMode or enterCallMode, or they dereference null. Instances wrap their own
 * AudioManager, which only enterCallModeFor uses.
 */
package com.selsafen.sip.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.util.Log;

import com.selsafen.ui2.MainActivity;

/** Manages the audio mode */
public final class AudioModeManager {

    /**
     * Null until backupAudioMode runs.
     */
    static AudioManager audioManager;

    static int savedMode; // original audio mode
    static int savedRingerMode;
    static boolean savedSpeakerphoneOn;

    // sounds
    static ToneGenerator toneGenerator = null;
    MediaPlayer player = null;

    /**
     * Stays null with the no-argument constructor, and enterCallModeFor then throws.
     */
    AudioManager manager = null;

    public AudioModeManager() {
    }

    public AudioModeManager(AudioManager audioManager) {
        manager = audioManager;
    }

    /** Backups AudioManager's original mode and settings */
    public static void backupAudioMode() {
        audioManager = (AudioManager) MainActivity.appContext.getSystemService(Context.AUDIO_SERVICE);
        savedMode = audioManager.getMode();
        savedRingerMode = audioManager.getRingerMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();

        Log.i("AudioMode backup", "" + savedMode + "-" + savedRingerMode + "-" + savedSpeakerphoneOn);
    }

    /** Restores AudioManager's backupped mode and settings */
    public static void restoreAudioMode() {
        // A saved true is cleared before use, so setSpeakerphoneOn always receives false here, and
        // the log below shows false.
        if (savedSpeakerphoneOn) {
            savedSpeakerphoneOn = false;
        }

        audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        audioManager.setMode(savedMode);
        audioManager.setRingerMode(savedRingerMode);

        // SCO is turned off when either A2DP or SCO is reported on. Any exception is swallowed, so
        // the mode and ringer settings already restored stay in effect.
        if (audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn()) {
            // Adjust output for Bluetooth.
            try {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            } catch (Exception ex) {
            }
        }

        Log.i("AudioMode Restore now", "" + savedMode + "-" + savedRingerMode + "-" + savedSpeakerphoneOn);
    }


    /**
     * Relies on the static manager, so backupAudioMode must have run first.
     */
    public static void enterCallMode() {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    /**
     * Enters in call mode for the AudioManager given to the constructor.
     */
    public final void enterCallModeFor() {

        manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }


}
