package game.unit;

/**
 * One of the three markers GameScreen keeps (GameScreen.markers); the code declares the array
 * and never reads an element, so the class holds nothing.
 */
public final class Marker {
}
