package app.model;

/**
 * Type of GameScreen.logEntries, which is declared and never used; the log itself is kept as
 * int rows in GameScreen.extraArrays.
 */
public final class LogEntry {
}
