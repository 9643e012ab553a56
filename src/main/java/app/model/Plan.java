package app.model;

/**
 * Type of GameScreen.plans, which is declared and never used.
 */
public final class Plan {
}
