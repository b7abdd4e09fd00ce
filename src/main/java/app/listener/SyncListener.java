package app.listener;

import app.cloud.SynchronizeTask;

/**
 * Progress of a SynchronizeExecutor run; its methods are called on the thread that runs it.
 */
public interface SyncListener {

    void onStart();

    void onTaskStart(SynchronizeTask task);

    void onTaskFinish(SynchronizeTask task);

    void onFinish();
}
