package app.task;

/**
 * Hooks that AsyncTaskRunner calls on the main thread. Callers override one name of each family;
 * the defaults hand over along the family, so the hook a caller wrote runs once.
 * Before the task: onStart, then onPreExecute.
 * On a result: onResult, onPostExecute, onSuccess, onComplete(T), handleResult.
 * On an exception: onError, then onFailure.
 * At the end, after either: onFinish, then onComplete().
 */
public interface TaskCallback<T> {

    default void onStart() {
        onPreExecute();
    }

    default void onPreExecute() {
    }

    default void onResult(T result) {
        onPostExecute(result);
    }

    default void onPostExecute(T result) {
        onSuccess(result);
    }

    default void onSuccess(T result) {
        onComplete(result);
    }

    default void onComplete(T result) {
        handleResult(result);
    }

    default void handleResult(T result) {
    }

    default void onError() {
        onFailure();
    }

    default void onFailure() {
    }

    default void onFinish() {
        onComplete();
    }

    default void onComplete() {
    }
}
