/*
 * Holds an access and refresh token pair with their lifetime and two timestamps, mapped to
 * snake_case JSON keys through Gson annotations. Callers set the authorization and refresh times.
 * The three is-methods derive expiry, completeness and the need to authorize again from those
 * fields, and toString renders the whole object as JSON.
 */
package app.cloud;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import app.json.JsonUtils;

import org.apache.commons.lang3.StringUtils;

public class CloudToken implements Serializable
{

    @SerializedName("token_type")
    @Expose
    private String tokenType;
    @SerializedName("access_token")
    @Expose
    private String accessToken;
    @SerializedName("refresh_token")
    @Expose
    private String refreshToken;
    @SerializedName("expires_in")
    @Expose
    private int expiresIn;
    @SerializedName("authorization_date")
    @Expose
    private long authorizationDate;
    @SerializedName("refresh_date")
    @Expose
    private long refreshDate;

    public CloudToken()
    {
    }

    public String getAccessToken()
    {
        return accessToken;
    }

    public long getAuthorizationDate()
    {
        return authorizationDate;
    }

    public long getRefreshDate()
    {
        return refreshDate;
    }

    public String getRefreshToken()
    {
        return refreshToken;
    }

    /**
     * expiresIn is in seconds and refreshDate in milliseconds, so the elapsed time is divided by
     * 1000 first, truncating. With expiresIn 3600, a refresh 3600.9 s ago becomes 3600 and still
     * counts as valid, while 3601 s ago is expired.
     */
    public boolean isExpired()
    {
        long past = (System.currentTimeMillis() - refreshDate) / 1000;
        return expiresIn < past;
    }

    public boolean isIncomplete()
    {
        return StringUtils.isEmpty(accessToken) || StringUtils.isEmpty(refreshToken);
    }

    /**
     * True once more than 90 days have passed since authorizationDate. The 1000L literal keeps the
     * product, 7,776,000,000 ms, in long arithmetic, which is beyond int range.
     */
    public boolean isRefreshRequired()
    {
        long period = System.currentTimeMillis() - authorizationDate;
        long days = 1000L * 3600 * 24 * 90;
        return days < period;
    }

    public void setAuthorizationDate(long authorizationDate)
    {
        this.authorizationDate = authorizationDate;
    }

    public void setRefreshDate(long refreshDate)
    {
        this.refreshDate = refreshDate;
    }

    public void setRefreshToken(String refreshToken)
    {
        this.refreshToken = refreshToken;
    }

    @Override
    public String toString()
    {
        return JsonUtils.toJson(this);
    }

}
