package app.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.log.AppLog;

/**
 * Runs BackgroundTasks on a worker pool and hands their hooks to the main thread: onStart before
 * the work, then onResult with the value or onError when the work threw, then onFinish.
 */
public abstract class AsyncTaskRunner {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public static <T> void execute(final BackgroundTask<T> task, final TaskCallback<T> callback) {
        // The start hook runs at once when called on the main thread, so it precedes the work.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onStart();
                }
                EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final T result = task.doInBackground();
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onResult(result);
                                        callback.onFinish();
                                    }
                                }
                            });
                        } catch (final Exception e) {
                            AppLog.logException(e);
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onError();
                                        callback.onFinish();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    public static <T> void run(BackgroundTask<T> task, TaskCallback<T> callback) {
        execute(task, callback);
    }

    public static <T> void executeTask(BackgroundTask<T> task, TaskCallback<T> callback) {
        execute(task, callback);
    }

    /**
     * Runs the runnable on the worker pool.
     */
    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    public static void executeRunnable(Runnable runnable) {
        execute(runnable);
    }

    /**
     * Runs the runnable on the main thread, later.
     */
    public static void post(Runnable runnable) {
        MAIN_HANDLER.post(runnable);
    }

    public static void postRunnable(Runnable runnable) {
        post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        MAIN_HANDLER.postDelayed(runnable, delayMillis);
    }

    public static void runDelayed(Runnable runnable, long delayMillis) {
        postDelayed(runnable, delayMillis);
    }

    private static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }
}
