package app.callback;

import com.telvira.android.network.entity.ActivationCodeEntity;

/**
 * Answer of the activation server: the code's record, or why it could not be checked.
 */
public interface ActivationCallback {

    void onSuccess(ActivationCodeEntity entity);

    void onFailure(String message);
}
