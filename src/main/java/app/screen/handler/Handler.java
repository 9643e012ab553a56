package app.screen.handler;

/**
 * Made once by BootForm and MapView among the classes they create ahead so that they are loaded
 * early; it holds nothing.
 */
public class Handler {
}
