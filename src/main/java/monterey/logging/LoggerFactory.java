/*
 * Names each Logger by the fully qualified class name, so java.util.logging configuration for that
 * name applies.
 */
package monterey.logging;

public class LoggerFactory {

    public Logger getLogger(Class<?> type) {
        return new Logger(java.util.logging.Logger.getLogger(type.getName()));
    }
}
