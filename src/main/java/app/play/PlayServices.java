package app.play;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import app.settings.AppSettings;

/**
 * Whether Google Play services can be used on this device, which Google Drive sync needs.
 */
public class PlayServices {

    public static boolean isAvailable(Context context) {
        return ConnectionResult.SUCCESS == GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    /**
     * At start-up: without Play services, Google Drive sync is switched off, as its settings switch
     * does.
     */
    public static void check(Activity activity) {
        if (AppSettings.isSynchronizeWithGoogleDrive() && !isAvailable(activity)) {
            AppSettings.setSynchronizeWithGoogleDrive(false);
        }
    }
}
