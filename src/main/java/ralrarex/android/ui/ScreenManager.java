package ralrarex.android.ui;

/**
 * The sound side: two channels (0 music, 1 effects) with a volume of 0 to 255 and a mute switch
 * each; one sound plays on a channel at a time. play(id) plays a sound of the last bank loaded
 * with sounds.
 */
public final class ScreenManager {
   private static ScreenManager instance;
   private final int[] volumes = { 255, 255 };
   private final boolean[] muted = new boolean[2];
   private final Sound[] playing = new Sound[2];
   /**
    * SpriteBank.load replaces this array only when a file holds sounds. An id outside it throws in
    * play.
    */
   Sound[] sounds = new Sound[0];

   public static ScreenManager getInstance() {
      if (instance == null) {
         instance = new ScreenManager();
      }
      return instance;
   }

   /** Sets the channel's volume (0 to 255) and gives it to the sound playing there. */
   public final void setLevel(int channel, int volume) {
      volumes[channel] = volume;
      if (playing[channel] != null) {
         playing[channel].setVolume(level(channel));
      }
   }

   public final void setMuted(int channel, boolean muted) {
      // The sound playing now keeps its volume until apply or setLevel is called.
      this.muted[channel] = muted;
   }

   /** Gives volume and mute of both channels to the sounds playing. */
   public final void apply() {
      for (int i = 0; i < playing.length; i++) {
         if (playing[i] != null) {
            playing[i].setVolume(level(i));
         }
      }
   }

   private float level(int channel) {
      // A volume of 128 gives 128/255, about 0.50. Muting keeps the stored volume, so unmuting
      // restores it.
      return muted[channel] ? 0 : volumes[channel] / 255f;
   }

   public final void play(int id) {
      push(sounds[id]);
   }

   /** Plays the sound on its channel, in place of the one playing there. */
   public final void push(Sound sound) {
      Sound before = playing[sound.channel];
      // The same sound is not stopped here, because Sound.play releases its own previous track
      // first.
      if (before != null && before != sound) {
         before.stop();
      }
      playing[sound.channel] = sound;
      sound.play(level(sound.channel));
   }

   public final void stop() {
      for (int i = 0; i < playing.length; i++) {
         if (playing[i] != null) {
            playing[i].stop();
            playing[i] = null;
         }
      }
   }

   /** A volume key was used in a dialog: the channels' volumes are given again. */
   public final void onVolumeKey() {
      apply();
   }
}
