/*
 * Runs the Microsoft identity-platform OAuth authorization-code flow for app-folder file access
 * and keeps the token encrypted in preferences. getName builds the authorize URL, createBody the
 * code-exchange form, and saveToken writes the encrypted JSON token under
 * key_one_drive_credentials. loadCredentials restores it or wipes storage when the date is unset
 * or a refresh is required. resolveAccessToken returns the stored or, once expired, renewed access
 * token. Unlike the other two authenticators shown, the forms carry no client secret, and the
 * refresh form resends the scope.
 */
package app.cloudauth;

import app.cloud.CloudAuthenticator;
import app.cloud.CloudToken;
import app.json.JsonUtils;
import app.log.AppLog;
import app.util.PreferenceUtils;
import okhttp3.FormBody;
import okhttp3.RequestBody;
import app.util.CryptoUtils;
import app.util2.DateFormatUtils;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class MicrosoftAuthenticator extends CloudAuthenticator {
    /**
     * offline_access in this scope is what asks for a refresh token here, since getName sends no
     * offline flag.
     */
    private String scope;

    public MicrosoftAuthenticator() {
        this.scope = "offline_access files.readwrite.appfolder";
        // Token URL in the inherited accessToken field; renewAccessToken spells it out again.
        this.accessToken = "https://login.microsoftonline.com/common/oauth2/v2.0/token";
    }

    @Override
    public RequestBody createBody(@NonNull String code) {
        // Only the client id identifies the app; redirect_uri reads the same inherited endpoint as
        // getName.
        return new FormBody.Builder().
                add("client_id", "YOUR_MICROSOFT_CLIENT_ID").
                add("grant_type", "authorization_code").
                add("redirect_uri", endpoint).
                add("code", code).build();
    }

    @Override
    public String getName() {
        Uri.Builder builder = Uri.parse("https://login.microsoftonline.com/common/oauth2/v2.0/authorize").buildUpon();
        builder.appendQueryParameter("client_id", "YOUR_MICROSOFT_CLIENT_ID");
        builder.appendQueryParameter("response_type", "code");
        builder.appendQueryParameter("scope", scope);
        builder.appendQueryParameter("redirect_uri", endpoint);
        return builder.build().toString();
    }

    @Override
    public void saveToken(@NonNull CloudToken token, @Nullable String refreshToken) {
        // A blank refreshToken records a new authorization date from the refresh date; a non-blank
        // one is attached to the token and the date preference is untouched.
        if (StringUtils.isEmpty(refreshToken)) {
            token.setAuthorizationDate(token.getRefreshDate());
            PreferenceUtils.putLong("key_one_drive_authorization_date", token.getRefreshDate());
        } else {
            token.setRefreshToken(refreshToken);
        }
        // Both branches end by overwriting the stored ciphertext with the full token.
        PreferenceUtils.putString("key_one_drive_credentials", CryptoUtils.encrypt(JsonUtils.toJson(token), credential));
    }

    /**
     * Renews only when the token is expired and the signature-hash prefix matches; otherwise the
     * stored access token comes back unchanged.
     */
    public String resolveAccessToken(@NonNull Context context, @NonNull CloudToken token) {
        // An expired token is refreshed only when the signature hash matches
        if (token.isExpired() && StringUtils.startsWithIgnoreCase(getSignatureHash(context), "5e5b2aa8")) {
            return renewAccessToken(token.getRefreshToken());
        }
        return token.getAccessToken();
    }

    public RequestBody buildRefreshRequest(String refreshToken) {
        // Resends the scope alongside the refresh token.
        return new FormBody.Builder().
                add("client_id", "YOUR_MICROSOFT_CLIENT_ID").
                add("scope", scope).
                add("grant_type", "refresh_token").
                add("refresh_token", refreshToken).build();
    }

    /**
     * Sets the date to 0, switches sync off and blanks the credentials.
     */
    public void clearCredentials() {
        PreferenceUtils.putLong("key_one_drive_authorization_date", 0);
        PreferenceUtils.putBoolean("key_synchronize_with_one_drive", false);
        PreferenceUtils.putString("key_one_drive_credentials", "");
    }

    /**
     * Blank ciphertext returns an empty CloudToken; a non-positive date clears storage; a decrypt
     * or JSON failure is logged without clearing; a token needing refresh is cleared. Each of
     * these returns an empty token.
     */
    public CloudToken loadCredentials() {
        final String ciphertext = PreferenceUtils.getString("key_one_drive_credentials", "");
        if (!StringUtils.isEmpty(ciphertext)) {
            final long authorizationDate = PreferenceUtils.getLong("key_one_drive_authorization_date", 0);
            AppLog.logMessage("MicrosoftAuthenticator", "authorization date is " + DateFormatUtils.formatWithPattern(authorizationDate, "yyyy/MM/dd HH:mm:ss"));
            if (authorizationDate > 0) {
                try {
                    CloudToken cloudToken = JsonUtils.fromJson(CryptoUtils.decrypt(ciphertext, credential), CloudToken.class);
                    // The stored date replaces the serialized one before the refresh check.
                    cloudToken.setAuthorizationDate(authorizationDate);
                    if (!cloudToken.isRefreshRequired()) return cloudToken;
                    clearCredentials();
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            } else clearCredentials();
        }
        return new CloudToken();
    }

    public String renewAccessToken(String refreshToken) {
        // Posts the refresh form through the inherited refreshAccessToken.
        return refreshAccessToken("https://login.microsoftonline.com/common/oauth2/v2.0/token", refreshToken, buildRefreshRequest(refreshToken));
    }
}
