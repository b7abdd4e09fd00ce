package util;

import android.content.Context;

import com.telvira.android.helper.AppInfoHelper;

/**
 * Whether the app runs as its maker signed it: the SHA-1 of the signing certificate must begin
 * with the maker's prefix, the same one the sync and sign-in code check.
 */
public class IntegrityChecker {

    public static boolean isTampered(Context context) {
        return !AppInfoHelper.getSignatureSha1(context).startsWith("5e5b2aa8");
    }
}
