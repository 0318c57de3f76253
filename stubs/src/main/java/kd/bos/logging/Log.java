// Stand-in for the host platform: a log.
package kd.bos.logging;

public interface Log {
    void debug(String message);

    void info(String message);

    void warn(String message, Throwable t);

    void error(String message);

    void error(String message, Throwable t);

    void error(Throwable t);
}
