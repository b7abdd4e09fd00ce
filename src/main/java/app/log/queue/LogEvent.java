/*
 * Mutable record of one log call, filled field by field through setters by QueuingLogger before it
 * is queued. The fields are package-private, so code in this package reads them directly; only the
 * logger has a getter.
 */
package app.log.queue;

import app.log.api.LogMarker;

import org.slf4j.helpers.e_2;

public class LogEvent implements LogEntry {

    /**
     * Milliseconds since the epoch, taken from System.currentTimeMillis by QueuingLogger.
     */
    long timestamp;
    String message;
    Object[] arguments;
    String threadName;
    LogLevel level;
    e_2 logger;
    String loggerName;
    Throwable throwable;

    public e_2 getLogger() {
        return logger;
    }

    public void setArguments(Object[] argArray) {
        this.arguments = argArray;
    }

    public void setLevel(LogLevel level) {
        this.level = level;
    }

    public void setLogger(e_2 logger) {
        this.logger = logger;
    }

    public void setLoggerName(String loggerName) {
        this.loggerName = loggerName;
    }

    // markers are not recorded
    public void setMarker(LogMarker marker) {
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
