package ralrarex.android.event;

/**
 * Something a scene reacts to: an input event, or a scene handed to another scene as an action.
 */
public class Event {
}
