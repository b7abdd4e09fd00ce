/*
 * Runs a task on its own background thread, repeating it every interval milliseconds after start()
 * until stop(). Both requests go through one Handler: message 0 runs the task and reschedules it,
 * while message 1 runs it once and clears pending repeats.
 */
package app.editor;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.log.AppLog;

public class RepeatingTask {

  private Runnable task;
  private int interval;
  private Handler handler;
  private HandlerThread workerThread = new HandlerThread("handlerThread");

  public RepeatingTask(Runnable task, int interval) {

    this.task = task;
    this.interval = interval;

    workerThread.start();
    handler =
        new Handler(workerThread.getLooper()) {

          @Override
          public void handleMessage(Message msg) {

            // Dropping queued repeats keeps a single loop even if start() is called twice.
            removeMessages(0);

            try {
              RepeatingTask.this.task.run();
            } catch (Exception e) {
              AppLog.logException(e);
            }

            if (msg.what == 0) {
              sendEmptyMessageDelayed(0, RepeatingTask.this.interval);
            }
          }
        };
  }

  public void release() {
    workerThread.quit();
  }

  public void start() {
    handler.sendEmptyMessage(0);
  }

  public void stop() {
    AppLog.logMessage("TaskHandler", "handle message stop ");
    handler.sendEmptyMessage(1);
  }
}
