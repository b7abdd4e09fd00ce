/*
 * Launches the system camera, video recorder or crop activity for a result, and keeps the files
 * and uri involved so the caller can find them when the result comes back. takePhoto and
 * recordVideo create a new file from attachmentName, store it in sourceFile and pass a uri for it
 * as the capture output. cropImage stores both files and asks a crop activity to write into
 * outputFile, or on API 30 and up into a new Downloads row kept in outputUri. The state is written
 * to and read from a Parcel in one fixed order, so a helper can be kept in a Bundle and rebuilt.
 */
package com.telvira.android.helper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import androidx.core.app.ActivityOptionsCompat;

import com.telvira.android.R;
import com.telvira.android.attachment.AttachmentUtils;

import app.util.FileUtils2;
import app.util.UriProvider;

import java.io.File;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import app.log.AppLog;

public class CameraHelper implements Parcelable {

    /**
     * Rebuilds a helper through the Parcel constructor; newArray only sizes an array whose slots
     * start null.
     */
    public static final Creator<CameraHelper> CREATOR = new Creator<CameraHelper>() {
        @Override
        public CameraHelper createFromParcel(Parcel source) {
            return new CameraHelper(source);
        }

        @Override
        public CameraHelper[] newArray(int size) {
            return new CameraHelper[size];
        }
    };

    /**
     * Base name passed to AttachmentUtils when takePhoto or recordVideo creates a new capture
     * file.
     */
    private String attachmentName;
    /**
     * Set by cropImage, takePhoto and recordVideo; whichever of them ran last decides its value.
     */
    private File sourceFile;
    /**
     * Only cropImage sets this, so after a photo or video capture it stays null unless it was
     * restored from a Parcel.
     */
    private File outputFile;
    /** The Downloads row a crop writes to on API 30 and up. */
    private Uri outputUri;

    /**
     * Reads must follow the order writeToParcel writes: name, source file, output file, output
     * uri. Any of them may come back null if it was never set.
     */
    public CameraHelper(Parcel parcel) {
        attachmentName = parcel.readString();
        sourceFile = (File) parcel.readSerializable();
        outputFile = (File) parcel.readSerializable();
        outputUri = parcel.readParcelable(Uri.class.getClassLoader());
    }

    public CameraHelper(String name) {
        attachmentName = name;
    }

    /**
     * The result arrives in the caller's onActivityResult under requestCode. Both files are stored
     * before launching, so getSourceFile and getOutputFile still return them after the helper is
     * rebuilt from a Parcel.
     */
    public void cropImage(File sourceFile, File outputFile, Activity activity, int requestCode) {
        this.sourceFile = sourceFile;
        this.outputFile = outputFile;

        // The source is shared through UriProvider, while the output starts as a plain file uri
        // and is replaced on API 30 and up.
        Uri sourceUri = UriProvider.getUriForFile(activity, sourceFile);
        Uri outputUri = Uri.fromFile(outputFile);

        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        // setFlags replaces all flags, so it has to come before addFlags below; in the other order
        // the read and write grants would be wiped.
        cropIntent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        cropIntent.setDataAndType(sourceUri, "image/*");
        cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("scale", true);
        cropIntent.putExtra("scaleUpIfNeeded", true);
        // With return-data false the crop activity is asked to write to the EXTRA_OUTPUT uri
        // rather than send the bitmap back in the result.
        cropIntent.putExtra("return-data", false);
        cropIntent.putExtra("noFaceDetection", true);

        int sdkVersion = Build.VERSION.SDK_INT;
        cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // On API 30 and up, the crop result goes to a new Downloads row named by the current time
        // in millis, not to outputFile. copyUriToFile moves it into outputFile.
        if(sdkVersion >= Build.VERSION_CODES.R) {
            ContentResolver resolver = activity.getContentResolver();
            ContentValues insertValues = new ContentValues();
            insertValues.put(MediaStore.Downloads.DISPLAY_NAME, System.currentTimeMillis() + ".jpg");
            insertValues.put(MediaStore.Downloads.MIME_TYPE, "image/jpeg");
            // Assigns both the local used for the intent and the field, so getOutputUri returns
            // the row to copy from; below API 30 the field keeps whatever value it had before.
            outputUri = this.outputUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, insertValues);
        }
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        // Grants read and write on the output uri to each package that can handle the intent,
        // since the chosen crop app, not this one, writes to it.
        List<ResolveInfo> resolveInfoList = activity.getPackageManager().queryIntentActivities(cropIntent, PackageManager.MATCH_DEFAULT_ONLY);
        Iterator<ResolveInfo> iterator = resolveInfoList.iterator();
        while(iterator.hasNext()) {
            ResolveInfo resolveInfo = iterator.next();
            String packageName = resolveInfo.activityInfo.packageName;
            activity.grantUriPermission(packageName, outputUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        activity.startActivityForResult(cropIntent, requestCode, ActivityOptionsCompat.makeCustomAnimation(activity, R.anim.fade_in, R.anim.fade_out).toBundle());
    }

    public File getOutputFile() {
        return outputFile;
    }

    public File getSourceFile() {
        return sourceFile;
    }

    public Uri getOutputUri() {
        return outputUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The source row is deleted in the finally block whether or not the copy worked, so a failed
     * copy still removes it; a copy error is logged and a delete error is dropped. The delete
     * overload taking a Bundle is a ContentResolver method from API 30, the level at which
     * cropImage creates the row.
     */
    public void copyUriToFile(Context context, Uri sourceUri, File file) {
        ContentResolver resolver = context.getContentResolver();
        try(InputStream is = resolver.openInputStream(sourceUri)) {
            FileUtils2.copyStreamToFile(is, file);
        } catch(Exception e) {
            AppLog.logException(e);
        } finally {
            try {
                resolver.delete(sourceUri, Bundle.EMPTY);
            } catch(Exception e) {
            }
        }
    }

    /**
     * Creates a new image file from attachmentName, stores it in sourceFile and asks the camera to
     * write the picture there; the caller reads getSourceFile when the result for requestCode
     * arrives. Any exception, such as failing to create the file, is logged and no capture
     * activity is started.
     */
    public void takePhoto(Activity activity, int requestCode) {
        try {
            sourceFile = AttachmentUtils.createImageFile(attachmentName);
            Uri sourceUri = UriProvider.getUriForFile(activity, sourceFile);
            AppLog.logMessage("CameraHelper", "photo source uri is " + sourceUri.toString());
            Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePhotoIntent.putExtra("orientation", 0);
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, sourceUri);
            takePhotoIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            activity.startActivityForResult(takePhotoIntent, requestCode, ActivityOptionsCompat.makeCustomAnimation(activity, R.anim.fade_in, R.anim.fade_out).toBundle());
        } catch(Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Same flow as takePhoto but for a video file with an MPEG_4 output format extra; if the
     * launch itself fails, sourceFile already points at the new file even though nothing was
     * started.
     */
    public void recordVideo(Activity activity, int requestCode) {
        try {
            sourceFile = AttachmentUtils.createVideoFile(attachmentName);
            Uri sourceUri = UriProvider.getUriForFile(activity, sourceFile);
            AppLog.logMessage("CameraHelper", "video source uri is " + sourceUri.toString());
            Intent recordIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            recordIntent.addCategory(Intent.CATEGORY_DEFAULT);
            recordIntent.putExtra(MediaStore.EXTRA_OUTPUT, sourceUri);
            recordIntent.putExtra("outputFormat", MediaRecorder.OutputFormat.MPEG_4);
            activity.startActivityForResult(recordIntent, requestCode, ActivityOptionsCompat.makeCustomAnimation(activity, R.anim.fade_in, R.anim.fade_out).toBundle());
        } catch(Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(attachmentName);
        dest.writeSerializable(sourceFile);
        dest.writeSerializable(outputFile);
        dest.writeParcelable(outputUri, flags);
    }
}
