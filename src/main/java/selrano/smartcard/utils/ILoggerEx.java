package selrano.smartcard.utils;

/**
 * Offers six logging levels, each as a pair of methods: one takes a message object alone, the
 * other also takes a Throwable.
 */
public interface ILoggerEx {

    /**
     * The message parameter accepts any Object, not just a String.
     */
    void trace(Object o, Throwable t);

    void trace(Object o);

    void debug(Object o, Throwable t);

    void debug(Object o);

    void info(Object o, Throwable t);

    void info(Object o);

    void warn(Object o, Throwable t);

    void warn(Object o);

    void error(Object o, Throwable t);

    void error(Object o);

    void fatal(Object o, Throwable t);

    void fatal(Object o);
}
