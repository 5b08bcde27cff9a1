/*
 * Part of the TV set stand-in: its speaker takes 16-bit samples as well. Robolectric's AudioTrack
 * takes only bytes (and tells its data listeners of them), so sample writes are handed on to it as
 * little-endian bytes. Used through @Config(shadows = ...) by TvSet and tests.
 */
package cn.priveren.clock.tv;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class SpeakerShadow extends ShadowAudioTrack {
    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        byte[] bytes = new byte[size * 2];
        for (int i = 0; i < size; i++) { bytes[2 * i] = (byte) data[offset + i]; bytes[2 * i + 1] = (byte) (data[offset + i] >> 8); }
        int written = native_write_byte(bytes, 0, bytes.length, format, blocking);
        return written < 0 ? written : written / 2;
    }
}
