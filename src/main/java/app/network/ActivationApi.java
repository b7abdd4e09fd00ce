package app.network;

import app.callback.ActivationCallback;
import app.json.JsonUtils;
import app.log.AppLog;
import app.task.AsyncTaskRunner;
import app.util.PreferenceUtils;

import com.telvira.android.network.entity.ActivationCodeEntity;

/**
 * Checks activation codes with the activation server and keeps the accepted one in
 * "key_activation_code", which premium is read from.
 */
public class ActivationApi {

    private static final String KEY_ACTIVATION_CODE = "key_activation_code";

    /**
     * Asks the server off the UI thread; the callback runs on that thread.
     */
    public static void activate(final String code, final ActivationCallback callback) {
        AsyncTaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                ActivationCodeEntity entity;
                try {
                    entity = JsonUtils.fromJson(ActivationServer.activate(code), ActivationCodeEntity.class);
                } catch (Exception e) {
                    AppLog.logException(e);
                    callback.onFailure(e.getMessage());
                    return;
                }
                callback.onSuccess(entity);
            }
        });
    }

    public static void saveActivationCode(ActivationCodeEntity entity) {
        PreferenceUtils.putString(KEY_ACTIVATION_CODE, entity.getCode());
    }

    public static void cancel() {
        PreferenceUtils.putString(KEY_ACTIVATION_CODE, "");
    }
}
