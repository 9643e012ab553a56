/*
 * Holds a row's kind and flag bits, and hasFlag is true when any masked bit is set.
 */
package app.model;

public class FlaggedRecord {

    // ── Fields ──
    public int kind;
    public int flags;

    // ── Public: flag check ──
    public final boolean hasFlag(int mask) { return (flags & mask) != 0; }
}
