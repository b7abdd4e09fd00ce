/*
 * Starts and ends Google sign-in for Drive sync. Each call builds a fresh GoogleSignInClient that
 * asks for the account's email and the Drive app-data scope. signIn hands the Play services
 * sign-in screen to the activity. signOut reports only whether sign-out succeeded, through the
 * callback.
 */
package signin;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import app.cloud2.GoogleDriveAccessor;
import callback.SignInCallback;
import callback.SignInResult;

/**
 * Google sign-in through Play services for Google Drive sync (the app-data scope). The result of
 * signIn comes back to the activity's onActivityResult with REQUEST_SIGN_IN.
 */
public class GoogleSignInHelper {

    /**
     * The request code the activity's onActivityResult has to match to find the sign-in result.
     */
    public static final int REQUEST_SIGN_IN = 0;

    private static GoogleSignInClient getClient(Activity activity) {
        // Both signIn and signOut build their options here, so the two always describe the same
        // request, with the same scope.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(GoogleDriveAccessor.appDataScope)
                .build();
        return GoogleSignIn.getClient(activity, options);
    }

    public static void signIn(Activity activity) {
        // The result comes back asynchronously, through the activity's onActivityResult, not as a
        // return value of this call.
        activity.startActivityForResult(getClient(activity).getSignInIntent(), REQUEST_SIGN_IN);
    }

    public static void signOut(Activity activity, final SignInCallback callback) {
        // The callback runs once the sign-out task completes; failure is passed on as false, with
        // the task's exception dropped.
        getClient(activity).signOut().addOnCompleteListener(task -> callback.onResult(new SignInResult(task.isSuccessful())));
    }
}
