/*
 * Wraps a java.util.logging logger, mapping trace, debug, info, warn and error to FINEST, FINE,
 * INFO, WARNING and SEVERE, and formats a message only when that level is enabled.
 */
package monterey.logging;

import java.util.logging.Level;

/**
 * Logs through java.util.logging; a message is formatted with {@link String#format} only when it has arguments.
 */
public class Logger {

    private final java.util.logging.Logger delegate;

    /**
     * Package-private, so instances come only from LoggerFactory.
     */
    Logger(java.util.logging.Logger delegate) {
        this.delegate = delegate;
    }

    public boolean isTraceEnabled() {
        return delegate.isLoggable(Level.FINEST);
    }

    public void trace(String message, Object... args) {
        log(Level.FINEST, null, message, args);
    }

    public void debug(String message, Object... args) {
        log(Level.FINE, null, message, args);
    }

    public void info(String message, Object... args) {
        log(Level.INFO, null, message, args);
    }

    public void warn(String message, Object... args) {
        log(Level.WARNING, null, message, args);
    }

    public void error(Throwable t, String message, Object... args) {
        log(Level.SEVERE, t, message, args);
    }

    private void log(Level level, Throwable t, String message, Object... args) {
        if (delegate.isLoggable(level)) {
            // With no arguments the message is logged as given, so a '%' in it is never read as a
            // format specifier; the logger's name is passed as the source class.
            delegate.logp(level, delegate.getName(), null, args.length == 0 ? message : String.format(message, args), t);
        }
    }
}
