/*
 * Checks AsyncTaskRunner's contract: the task runs off the main thread, and its result or failure
 * reaches the callback on the main looper. Each hook appends a word to the shared calls list, so
 * one assertEquals checks both which hooks ran and their order. awaitMainThread waits until the
 * closing hook has written "finish".
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskRunnerTest {

    private final List<String> calls = new ArrayList<>();

    /** Lets the main looper run what the worker posted, until the end hook has run. */
    private void awaitMainThread() throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds. If "finish" never arrives, the
        // following assertEquals fails and shows what was recorded.
        for (int i = 0; i < 500 && !calls.contains("finish"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void resultOfCallReachesTheCallersOnPostExecuteOnTheMainThreadOnce() throws Exception {
        // A one-element array lets the anonymous task record its thread, since it cannot assign a
        // local variable.
        final Thread[] worker = new Thread[1];
        AsyncTaskRunner.execute(new BackgroundTask<String>() {
            @Override
            public String call() {
                worker[0] = Thread.currentThread();
                return "done";
            }
        }, new TaskCallback<String>() {
            @Override
            public void onPreExecute() {
                calls.add("pre");
            }

            @Override
            public void onPostExecute(String result) {
                // Checked inside the hook, where the hook actually runs, rather than after the
                // wait.
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                handleResult(result);
            }

            public void handleResult(String result) {
                calls.add(result);
            }

            @Override
            public void onFinish() {
                calls.add("finish");
            }
        });
        awaitMainThread();
        // One entry each, in order: the pre hook, the value returned by call, then the closing
        // hook. A second delivery would add entries and fail the check.
        assertEquals(List.of("pre", "done", "finish"), calls);
        // The recorded worker thread must differ from the main looper's thread.
        assertTrue(worker[0] != Looper.getMainLooper().getThread());
    }

    @Test
    public void anExceptionInTheTaskReachesOnFailureAndNotTheResultHook() throws Exception {
        AsyncTaskRunner.run(new BackgroundTask<String>() {
            @Override
            public String doInBackground() {
                throw new IllegalStateException("broken");
            }
        }, new TaskCallback<String>() {
            @Override
            public void onSuccess(String result) {
                calls.add("success");
            }

            @Override
            public void onFailure() {
                calls.add("failure");
            }

            @Override
            public void onComplete() {
                calls.add("finish");
            }
        });
        awaitMainThread();
        // Only the failure and closing hooks may run, in that order. The success hook's word must
        // not appear.
        assertEquals(List.of("failure", "finish"), calls);
    }
}
