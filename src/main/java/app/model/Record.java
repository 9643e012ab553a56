package app.model;

/**
 * Type of MapView.record, which is declared and never used.
 */
public final class Record {
}
