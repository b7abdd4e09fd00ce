/*
 * Records log calls instead of writing them. Each error call builds a LogEvent snapshot holding
 * the time, the ERROR level, the delegate, the logger name, the current thread's name and any
 * throwable. It then adds the event to the queue given at construction.
 */
package app.log.queue;

import app.log.api.LogMarker;
import app.log.api.NamedLogger;

import org.slf4j.helpers.e_2;

import java.util.Queue;

public class QueuingLogger implements NamedLogger {

    e_2 delegate;
    String loggerName;
    Queue queue;

    public QueuingLogger(e_2 slf4jLoggerDelegate,
            Queue blockingQueue) {
        this.delegate = slf4jLoggerDelegate;
        // The name is read once here, so getName returns this copy without asking the delegate
        // again.
        this.loggerName = slf4jLoggerDelegate.getName();
        this.queue = blockingQueue;
    }

    private void enqueueEvent(LogLevel slf4jLevel, LogMarker marker, String message, Object[] argArray,
            Throwable throwable) {

        LogEvent loggingEvent = new LogEvent();
        loggingEvent.setTimestamp(System.currentTimeMillis());
        loggingEvent.setLevel(slf4jLevel);
        loggingEvent.setLogger(delegate);
        loggingEvent.setLoggerName(loggerName);
        loggingEvent.setMarker(marker);
        loggingEvent.setMessage(message);
        loggingEvent.setThreadName(Thread.currentThread().getName());
        loggingEvent.setArguments(argArray);
        loggingEvent.setThrowable(throwable);

        // Queue.add throws instead of waiting when a capacity-bounded queue is full, and that
        // exception reaches the caller of error.
        queue.add(loggingEvent);
    }

    private void enqueueWithThrowable(LogLevel slf4jLevel, LogMarker marker, String message, Throwable throwable) {
        // The argument array is always null on this path, and the message is stored as given.
        enqueueEvent(slf4jLevel, marker, message, null, throwable);
    }

    @Override
    public void error(String msg) {
        enqueueWithThrowable(LogLevel.ERROR, null, msg, null);
    }

    @Override
    public void error(String msg, Throwable throwable) {
        enqueueWithThrowable(LogLevel.ERROR, null, msg, throwable);
    }

    @Override
    public String getName() {
        return this.loggerName;
    }
}
