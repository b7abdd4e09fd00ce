package callback;

/**
 * Outcome of a Google sign-in or sign-out.
 */
public class SignInResult {

    private final boolean successful;

    public SignInResult(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
