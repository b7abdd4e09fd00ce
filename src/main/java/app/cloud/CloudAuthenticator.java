/*
 * Handles token sign-in against a cloud service. It opens the address from getName in a Custom Tab
 * through an activity-result launcher and computes the app's signing-certificate hash. It also
 * posts a form body to a token URL and passes any token that carries an access token to the
 * subclass's saveToken. Subclasses supply the page address, the request body and the token
 * storage, and results reach at most one Listener through notifyListener.
 */
package app.cloud;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.activity.result.ActivityResultLauncher;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityOptionsCompat;

import app.json.JsonUtils;
import app.log.AppLog;
import app.net.HeaderInterceptor;

import app.util2.EmptyUtils;

import com.telvira.android.R;

import java.net.Proxy;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public abstract class CloudAuthenticator {

    protected String endpoint = "http://localhost:8260/onejotter";
    protected String credential = "credential202472";
    /**
     * Returned unchanged by getAccessToken; refreshAccessToken does not assign it and hands the
     * parsed token to saveToken instead.
     */
    protected String accessToken;
    /**
     * Holds at most one listener; setListener replaces it, and null turns notifications off.
     */
    private Listener listener;

    public abstract String getName();

    public abstract RequestBody createBody(String token);

    /**
     * Called by refreshAccessToken only after the parsed token has a non-empty access token and
     * its refresh date is set to the current time; str is that call's tokenKey.
     */
    public abstract void saveToken(CloudToken token, String str);

    // Lower-case hex SHA1 of the app's first signing certificate
    public String getSignatureHash(Context context) {
        // Stays empty if any step below throws, so a failure gives "" instead of an exception.
        StringBuilder hash = new StringBuilder();
        try {
            PackageManager packageManager = context.getPackageManager();
            MessageDigest instance = MessageDigest.getInstance("SHA1");
            // Only signatures[0] is hashed, so any further signers are ignored.
            instance.update(packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toByteArray());
            byte[] digest = instance.digest();
            for (byte b : digest) {
                // b & 0xFF maps a signed byte to 0..255, so -1 prints as "ff"; 0x0A prints as "a"
                // and is padded to "0a", which makes a successful result 40 characters long.
                String hex = Integer.toHexString(b & 0xFF).toLowerCase(Locale.US);
                if (hex.length() == 1) {
                    hash.append("0");
                }
                hash.append(hex);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return hash.toString();
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public void openAuthPage(Context context, ActivityResultLauncher<Intent> launcher) {
        // The Custom Tab loads whatever string getName returns, parsed as a URI.
        String formattedURL = getName();
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setShowTitle(true);
        builder.setShareState(CustomTabsIntent.SHARE_STATE_OFF);
        builder.setStartAnimations(context, R.anim.fade_in, R.anim.fade_out);
        builder.setExitAnimations(context, R.anim.fade_in, R.anim.fade_out);
        CustomTabsIntent customTabsIntent = builder.build();
        Intent intent = customTabsIntent.intent;
        try {
            intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
            intent.putExtra("org.chromium.chrome.browser.customtabs.EXTRA_DISABLE_DOWNLOAD_BUTTON", true);
            intent.putExtra("androidx.browser.customtabs.extra.DISABLE_BACKGROUND_INTERACTION", true);
            intent.putExtra("org.chromium.chrome.browser.customtabs.EXTRA_DISABLE_STAR_BUTTON", true);
            // NO_HISTORY keeps the tab's activity off the back stack once the user leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.setData(Uri.parse(formattedURL));
            // A failure to launch is logged and swallowed, so the launcher's result callback is
            // not triggered for this attempt.
            launcher.launch(intent, ActivityOptionsCompat.makeCustomAnimation(context, R.anim.fade_in, R.anim.fade_out));
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Does nothing when no listener is set.
     */
    public void notifyListener(String message) {
        if (!EmptyUtils.isNull(this.listener)) {
            this.listener.onResult(message);
        }
    }

    // Posts the form body and stores the returned token; empty string on failure
    public String refreshAccessToken(String authorizationUrl, String tokenKey, RequestBody requestBody) {
        // A new client is built on every call, with 30-second connect, read and write timeouts and
        // HTTP/1.1 only. It follows redirects, retries connection failures, adds HeaderInterceptor
        // and bypasses any system proxy.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(30000, TimeUnit.MILLISECONDS)
                .readTimeout(30000, TimeUnit.MILLISECONDS)
                .writeTimeout(30000, TimeUnit.MILLISECONDS)
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .followRedirects(true)
                .retryOnConnectionFailure(true)
                .addInterceptor(new HeaderInterceptor())
                .proxy(Proxy.NO_PROXY).build();
        try {
            Response response = httpClient.newCall(new Request.Builder()
                    .header("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                    .addHeader("Cache-Control", "no-cache")
                    .addHeader("Content-Length", Long.toString(requestBody.contentLength()))
                    .url(authorizationUrl)
                    .post(requestBody)
                    .build()).execute();

            // For a non-2xx status the response is closed and the method falls through to return
            // "".
            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                // Reads the whole body into memory as one string.
                String responseBody = body.string();
                AppLog.logMessage("DriveAuthenticator", "response body length is " + StringUtils.length(responseBody));
                if (!StringUtils.isEmpty(responseBody)) {
                    String cred;
                    try {
                        // A parse failure or a null result lands in the catch below and yields "".
                        CloudToken token = (CloudToken) JsonUtils.fromJson(responseBody, CloudToken.class);
                        cred = token.getAccessToken();
                        // A token is stamped and saved only when its access token is non-empty;
                        // otherwise nothing is saved and cred, empty or null, is returned
                        // unchanged.
                        if (!StringUtils.isEmpty(cred)) {
                            token.setRefreshDate(System.currentTimeMillis());
                            saveToken(token, tokenKey);
                        }
                    } catch (Exception e) {
                        AppLog.logException(e);
                        return "";
                    } finally {
                        // Runs both on the normal path and on the early return from the catch,
                        // releasing the body.
                        body.close();
                    }
                    // For example, a body whose access token is "abc" saves the token under
                    // tokenKey and returns "abc".
                    return cred;
                }
            } else {
                response.close();
            }
        } catch (Exception e) {
            // Errors from execute() or from reading the body end here, and the call returns "".
            AppLog.logException(e);
        }
        return "";
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        /**
         * Receives the string passed to notifyListener.
         */
        void onResult(String cred);
    }

}
