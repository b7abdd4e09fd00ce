package callback;

/**
 * Told when a Google sign-out has finished.
 */
public interface SignInCallback {

    void onResult(SignInResult result);
}
