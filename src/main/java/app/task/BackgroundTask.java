package app.task;

/**
 * Work that AsyncTaskRunner runs off the main thread. Subclasses override one of doInBackground,
 * call or execute; each name hands over to the next, so the runner reaches whichever one a
 * subclass wrote.
 */
public abstract class BackgroundTask<T> {

    public T doInBackground() throws Exception {
        return call();
    }

    public T call() throws Exception {
        return execute();
    }

    public T execute() throws Exception {
        return null;
    }
}
