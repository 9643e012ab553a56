package ralrarex.android.event;

/**
 * Where an input event comes from: kind 17 is the pointer, and value the pointer's id.
 */
public final class EventDetail {
   public int kind;
   public int value;

   public EventDetail(int kind, int value) {
      this.kind = kind;
      this.value = value;
   }
}
