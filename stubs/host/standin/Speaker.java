package standin;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Host stand-in for the device's speaker: 16-bit samples written to an AudioTrack are played out
 * as bytes to the audio-data listeners, as Robolectric already does for byte writes.
 */
@Implements(AudioTrack.class)
public class Speaker extends ShadowAudioTrack {

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        byte[] bytes = new byte[sizeInShorts * 2];
        for (int i = 0; i < sizeInShorts; i++) {
            bytes[2 * i] = (byte) audioData[offsetInShorts + i];
            bytes[2 * i + 1] = (byte) (audioData[offsetInShorts + i] >> 8);
        }
        return native_write_byte(bytes, 0, bytes.length, format, isBlocking) / 2;
    }
}
