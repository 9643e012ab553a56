package ralrarex.android.ui;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * One sound of a bank: 16-bit PCM taken from a WAV file (44-byte header), played through an
 * AudioTrack on a channel of the ScreenManager. State: 0 never played, 2 playing, 3 played out or
 * stopped.
 */
public final class Sound implements Stateful {
   private final byte[] pcm;
   private final int rate;
   private final int channels;
   private int loops;
   int channel = 1;
   private AudioTrack track;
   private long start;
   private int state;

   Sound(byte[] wav) {
      // Byte 22 holds the channel count, and bytes 24..27 hold the little-endian sample rate. For
      // example, 44 AC 00 00 gives 44100. The samples are taken to start at byte 44.
      channels = wav[22] & 0xFF;
      rate = (wav[24] & 0xFF) | (wav[25] & 0xFF) << 8 | (wav[26] & 0xFF) << 16 | (wav[27] & 0xFF) << 24;
      pcm = new byte[wav.length - 44];
      System.arraycopy(wav, 44, pcm, 0, pcm.length);
   }

   /** -1 repeats the sound until it is stopped; anything else plays it once. */
   public final void setLoops(int loops) {
      this.loops = loops;
   }

   /** The channel the sound plays on: 0 music, 1 effects. */
   public final void setChannel(int channel) {
      this.channel = channel;
   }

   @Override
   public final synchronized int getState() {
      // Play time in ms is bytes * 1000 / (2 * channels * rate). 176400 bytes of stereo at 44100
      // Hz give 1000 ms. The 1000L keeps the product in long.
      if (state == 2 && loops != -1 && System.currentTimeMillis() - start > 1000L * pcm.length / (2 * channels * rate)) {
         state = 3;
      }
      return state;
   }

   final synchronized void play(float volume) {
      // This releases any earlier track, so replaying the same Sound does not keep two
      // AudioTracks.
      stop();
      int frames = pcm.length / (2 * channels);
      track = new AudioTrack(AudioManager.STREAM_MUSIC, rate,
            channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT, pcm.length, AudioTrack.MODE_STATIC);
      track.write(pcm, 0, pcm.length);
      if (loops == -1) {
         // Loop points count frames, not bytes, and a count of -1 repeats without end.
         track.setLoopPoints(0, frames, -1);
      }
      track.setVolume(volume);
      track.play();
      start = System.currentTimeMillis();
      state = 2;
   }

   final synchronized void setVolume(float volume) {
      if (track != null) {
         track.setVolume(volume);
      }
   }

   public final synchronized void stop() {
      if (track != null) {
         track.stop();
         track.release();
         track = null;
         // The state becomes 3 only if a track existed, so a sound that was never played stays 0.
         state = 3;
      }
   }
}
