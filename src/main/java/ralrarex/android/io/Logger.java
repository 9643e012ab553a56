package ralrarex.android.io;

/**
 * Receiver of formatted error messages (ErrorMessages.logger).
 */
public class Logger {
}
