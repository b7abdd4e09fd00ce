/*
 * Turns files and paths into shareable URIs and gathers every URI an incoming Intent carries.
 * Failures are logged, and the methods return Uri.EMPTY or a partial array instead of throwing.
 */
package com.telvira.android.helper;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import app.log.AppLog;
import app.util2.EmptyUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * 解析Uri。
 */
public class UriUtils {

    /**
     * 安卓7.0及以上，无法直接使用文件uri，需要用到FileProvider。
     */
    public static Uri getFileUri(Context context, File file) {
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                // The authority must match the FileProvider declared in the manifest. A file
                // outside that provider's configured paths throws, which ends in Uri.EMPTY below.
                return FileProvider.getUriForFile(context, "com.telvira.android.FileProvider", file);
            }
            return Uri.fromFile(file);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return Uri.EMPTY;
    }

    /**
     * 获取文件的Uri。
     * 安卓7.0及以上，无法直接使用文件uri，需要用到FileProvider。
     */
    public static Uri getFileUriFromPath(Context context, String path) {
        // Null and empty paths both return Uri.EMPTY without building a File.
        if (TextUtils.isEmpty(path)) {
            return Uri.EMPTY;
        }
        return getFileUri(context, new File(path));
    }

    /**
     * 获取Uri有很多方式，这里做一个汇总。
     */
    public static Uri[] getUrisFromIntent(Intent intent) {
        // A set, so a URI given both as data and as a ClipData item is returned once, and the
        // order of the result is not defined.
        Set<Uri> uris = new HashSet<>();
        try {
            Uri uri = intent.getData();
            if (!EmptyUtils.isNull(uri)) {
                uris.add(uri);
            }
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (!EmptyUtils.isNull(uri)) {
                uris.add(uri);
            }

            ClipData clipData = intent.getClipData();
            if (!EmptyUtils.isNull(clipData)) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    uri = clipData.getItemAt(i).getUri();
                    if (!EmptyUtils.isNull(uri)) {
                        uris.add(uri);
                    }
                }
            }
        } catch (Exception e) {
            // An exception midway, including one from a null intent, returns whatever was
            // collected before it.
            AppLog.logException(e);
        }
        return uris.toArray(new Uri[uris.size()]);
    }
}
