package ralrarex.android.event;

/**
 * Where an input event comes from: the kind and key of the touch area the pointer went down in
 * (the main panel sets them, effect.LayerPainter), 17 for the map; kind 0 where there is no area.
 */
public final class EventDetail {
   /**
    * 17 means the map; EventQueue.process then treats the key as 0.
    */
   public int kind;
   public int value;

   public EventDetail(int kind, int value) {
      this.kind = kind;
      this.value = value;
   }
}
