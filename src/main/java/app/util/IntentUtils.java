/*
 * Starts other apps or activities to view, share or open content, links, store listings and a
 * feedback email. Most activity starts sit in a try/catch that logs, so a missing handler does not
 * crash the caller. The File and path variants check their input, turn the file into a URI via
 * UriProvider, and hand off to the Uri variants, which take the MIME type from MimeTypes and grant
 * read access to the URI. Link opening reads the browser choice from AppSettings and falls back
 * from a custom tab to a plain view intent.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

import app.editor.CustomTabsLauncher;
import app.log.AppLog;
import app.settings.AppSettings;
import app.util2.MimeTypes;

import com.telvira.android.R;
import com.telvira.android.activity.WebViewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class IntentUtils {

    public static void viewUri(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets a non-activity context, such as the application context, start the viewer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The viewing app gets temporary read access to the URI through this flag.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // The MIME lookup is inside the try, so a failure there is logged the same way as a
            // missing viewer.
            intent.setDataAndType(uri, MimeTypes.getMimeTypeFromUri(context, uri));
            context.startActivity(intent);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public static void viewFile(Context context, File file) {
        // Missing files are ignored without any message.
        if (file.exists()) {
            viewUri(context, UriProvider.getUriForFile(context, file));
        }
    }

    public static void viewFilePath(Context context, String file) {
        if (!TextUtils.isEmpty(file)) {
            viewFile(context, new File(file));
        }
    }

    public static void openPlayStoreListing(Context context) {
        // The join has no separator, so package "a.b" gives the details URL ending in id=a.b.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(StringUtils.join(new String[]{"https://play.google.com/store/apps/details?id=", context.getPackageName()})));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public static void openPlayStoreListingById(Context context, String appId) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(StringUtils.join(new String[]{"https://play.google.com/store/apps/details?id=", appId})));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public static void openMarketListing(Context context) {
        openMarketListingById(context, context.getPackageName());
    }

    public static void openMarketListingById(Context context, String appId) {
        // The market scheme is handled only by an installed store app; without one the start
        // fails, is logged, and nothing opens.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(StringUtils.join(new String[]{"market://details?id=", appId})));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public static void openUrl(Context context, String url) {
        // Chooses the in-app web view or a custom tab from the stored setting on every call.
        openUrlWithMode(context, url, AppSettings.isOpenWithBuiltInBrowser());
    }

    public static void openUrlWithMode(Context context, String url, boolean useInBuiltBrowser) {
        // Null or empty URLs are ignored; surrounding whitespace is trimmed before either launch
        // path sees the URL.
        if (!TextUtils.isEmpty(url)) {
            url = url.trim();
            if (useInBuiltBrowser) {
                Intent browserIntent = new Intent(context, WebViewActivity.class);
                // WebViewActivity reads the address from the "key_url" extra; this start is
                // outside any try, so a failure here propagates to the caller.
                browserIntent.putExtra("key_url", url);
                context.startActivity(browserIntent);
            } else {
                CustomTabsLauncher launcher = CustomTabsLauncher.getInstance();
                try {
                    launcher.launch(context, url);
                } catch (Exception e) {
                    AppLog.logException(e);
                    // fall back to any app that can view the link
                    try {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        viewIntent.setAction(Intent.ACTION_VIEW);
                        context.startActivity(viewIntent);
                    } catch (Exception e1) {
                        AppLog.logException(e1);
                    }
                }
            }
        }
    }

    public static void sendFeedbackEmail(Context context, String title, String appInfo) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@mail.example"));
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, appInfo);
            // SENDTO with a mailto URI matches only email handlers; with more than one a titled
            // chooser is shown, otherwise the intent is started directly, and with no handler that
            // start throws and is logged.
            if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 1) {
                ContextCompat.startActivity(context, Intent.createChooser(intent, context.getString(R.string.send_feedback)), ActivityOptionsCompat.makeCustomAnimation(context, R.anim.fade_in, R.anim.fade_out).toBundle());
            } else {
                ContextCompat.startActivity(context, intent, ActivityOptionsCompat.makeCustomAnimation(context, R.anim.fade_in, R.anim.fade_out).toBundle());
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public static void shareStream(Context context, Uri uri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // setFlags replaces all flags, so it has to come before the addFlags call below or the
        // read grant would be lost.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType(MimeTypes.getMimeTypeFromUri(context, uri));
            // A chooser titled with the share string is shown even when only one app matches.
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share)));
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public static void shareFile(Context context, File file) {
        if (file.exists()) {
            shareStream(context, UriProvider.getUriForFile(context, file));
        }
    }

    public static void shareFilePath(Context context, String file) {
        if (!TextUtils.isEmpty(file)) {
            shareFile(context, new File(file));
        }
    }

    public static void shareText(Context context, String text) {
        if (!TextUtils.isEmpty(text)) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    public static void shareFiles(Context context, String text, List<File> files) {
        // Nothing is shared when text is null or empty, even if files are given.
        if (!TextUtils.isEmpty(text)) {
            Intent exportIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            exportIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            exportIntent.putExtra(Intent.EXTRA_TEXT, text);
            exportIntent.setType("*/*");
            ArrayList<Uri> fileUris = new ArrayList<>();
            // URIs are built before the try, so an exception from UriProvider here reaches the
            // caller.
            for (File file : files) {
                fileUris.add(UriProvider.getUriForFile(context, file));
            }
            try {
                exportIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                context.startActivity(Intent.createChooser(exportIntent, context.getString(R.string.share)));
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }
}
