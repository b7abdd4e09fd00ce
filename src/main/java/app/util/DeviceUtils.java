/*
 * Static helpers that read the device through Build and the resource Configuration and
 * DisplayMetrics of a Context, and that give feedback through the system vibrator or a toast on
 * the BaseApplication instance. Several methods only return what another method returns. The
 * vibration constants are copied from AppInfoHelper when the class loads.
 */
package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.telvira.android.R;
import com.telvira.android.application.BaseApplication;
import com.telvira.android.helper.AppInfoHelper;

import app.log.AppLog;

/**
 * Device facts (name, id, screen size, orientation) and feedback (vibration, toast). Id, version
 * name, vibration and fingerprint support come from AppInfoHelper.
 */
public abstract class DeviceUtils {

    /**
     * Read once, when the class is first used. DEFAULT_VIBRATION and vibrationPattern both take
     * the long duration, and VIBRATE_DURATION takes the short one.
     */
    public static final long DEFAULT_VIBRATION = AppInfoHelper.longVibrateMillis;
    public static final long VIBRATE_DURATION = AppInfoHelper.shortVibrateMillis;
    public static final long vibrationPattern = AppInfoHelper.longVibrateMillis;
    /**
     * A predefined effect id to pass to performHapticFeedback.
     */
    public static final int HAPTIC_CLICK = VibrationEffect.EFFECT_CLICK;
    public static final int DEFAULT_MESSAGE = R.string.failed;

    public static String getDeviceName() {
        String model = Build.MODEL;
        // The model often already starts with the maker, so the maker is added only when it is
        // missing. Maker "X" with model "X 10" gives "X 10", and with model "Y1" gives "X Y1". The
        // check is case-sensitive.
        if (model.startsWith(Build.MANUFACTURER)) {
            return model;
        }
        return Build.MANUFACTURER + " " + model;
    }

    public static String getDevice() {
        return getDeviceName();
    }

    public static String getDeviceId() {
        return AppInfoHelper.getDeviceId();
    }

    public static String getVersionName() {
        return AppInfoHelper.getVersionName();
    }

    public static long getCurrentTime(Context context) {
        return System.currentTimeMillis();
    }

    public static double getScreenSizeInches(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Each side in physical inches is pixels over dots per inch, and the result is the
        // diagonal. For example, 1080/400 = 2.7 and 2400/400 = 6 give sqrt(2.7² + 6²) ≈ 6.58.
        double width = metrics.widthPixels / (double) metrics.xdpi;
        double height = metrics.heightPixels / (double) metrics.ydpi;
        return Math.sqrt(width * width + height * height);
    }

    public static double getScreenSize(Context context) {
        return getScreenSizeInches(context);
    }

    public static double getScreenInches(Context context) {
        return getScreenSizeInches(context);
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isTablet(Context context) {
        // smallestScreenWidthDp is the shorter side, so the answer stays the same when the device
        // rotates.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits. Because the size constants rise from small to xlarge,
        // both large and xlarge screens pass.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isRtl(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static void vibrate(long durationMs) {
        AppInfoHelper.vibrate(durationMs);
    }

    public static void performHapticFeedback(int effectId) {
        try {
            // Any exception here is logged and not thrown, so a caller learns nothing when the
            // vibration fails.
            Vibrator vibrator = (Vibrator) BaseApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VibrationEffect.createPredefined(effectId));
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public static boolean isBiometricSupported(Context context) {
        return AppInfoHelper.isFingerprintAvailable(context);
    }

    /** Turns the stored biometric unlock off when the device can no longer offer it. */
    public static void checkBiometric(Context context) {
        if (!isBiometricSupported(context)) {
            PreferenceUtils.putBoolean("key_biometric_enabled", false);
        }
    }

    public static void showToast(int messageId) {
        // Uses the application context, so no activity is needed. Toast must be shown from a
        // thread with a Looper, normally the main thread.
        Toast.makeText(BaseApplication.getInstance(), messageId, Toast.LENGTH_SHORT).show();
    }
}
