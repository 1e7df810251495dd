package unnamed;

import java.util.logging.Level;

/**
 * Named log, over java.util.logging.
 */
final class Logger {
    private final java.util.logging.Logger log;

    private Logger(java.util.logging.Logger log) {
        this.log = log;
    }

    static Logger getLogger(String name) {
        return new Logger(java.util.logging.Logger.getLogger(name));
    }

    void error(String message, Throwable error) {
        log.log(Level.SEVERE, message, error);
    }

    void info(String message) {
        log.info(message);
    }
}
