/*
 * Adapts a log4j Logger to ILoggerEx. Instances come only from getLogger, because the constructor
 * is private. Each method passes the message, and the throwable if given, to the log4j method of
 * the same level, so filtering and output follow the log4j configuration.
 */
package selrano.smartcard.utils;

import org.apache.log4j.Logger;

/**
 * {@link ILoggerEx} backed by a log4j logger.
 */
public class LoggerEx implements ILoggerEx {
    private final Logger logger;

    private LoggerEx(Logger logger) {
        this.logger = logger;
    }

    public static ILoggerEx getLogger(Class<?> clazz) {
        // Each call makes a new wrapper, but log4j returns the same logger for the same class
        // name.
        return new LoggerEx(Logger.getLogger(clazz));
    }

    public void trace(Object o, Throwable t) {
        logger.trace(o, t);
    }

    public void trace(Object o) {
        logger.trace(o);
    }

    public void debug(Object o, Throwable t) {
        logger.debug(o, t);
    }

    public void debug(Object o) {
        logger.debug(o);
    }

    public void info(Object o, Throwable t) {
        logger.info(o, t);
    }

    public void info(Object o) {
        logger.info(o);
    }

    public void warn(Object o, Throwable t) {
        logger.warn(o, t);
    }

    public void warn(Object o) {
        logger.warn(o);
    }

    public void error(Object o, Throwable t) {
        logger.error(o, t);
    }

    public void error(Object o) {
        logger.error(o);
    }

    public void fatal(Object o, Throwable t) {
        logger.fatal(o, t);
    }

    public void fatal(Object o) {
        logger.fatal(o);
    }
}
