/*
 * Copies bytes between files, streams and URLs, reads whole files or streams into byte arrays, and
 * writes bitmaps as JPEG. Every copy goes through copyStream's 8 KB read-write loop, and file
 * targets are deleted and recreated before they are opened for writing. Most methods log failures
 * and return null, an empty array or the file, while copyStream and copyFileToStream rethrow as
 * RuntimeException. Stream arguments are never closed here; the caller keeps that job.
 */
package app.util;

import android.graphics.Bitmap;

import app.log.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class FileUtils2 {

    public static File copyFile(File source, File target) {
        try {
            if (target.exists()) {
                target.delete();
            }
            target.createNewFile();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        // copyStream's RuntimeException is caught here too, so any read or write failure yields
        // null rather than a thrown error.
        try (FileInputStream fis = new FileInputStream(source); FileOutputStream fos = new FileOutputStream(target)) {
            copyStream(fis, fos);
        } catch (Exception e) {
            AppLog.logException(e);
            return null;
        }
        return target;
    }

    public static File copyFileToStream(File source, OutputStream os) {
        // Unlike the file-to-file copies, failures reach the caller as RuntimeException, and os is
        // flushed but left open.
        try (FileInputStream fis = new FileInputStream(source)) {
            copyStream(fis, os);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return source;
    }

    public static File copyStreamToFile(InputStream is, File target) {
        try {
            if (target.exists()) {
                target.delete();
            }
            target.createNewFile();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        try (FileOutputStream fos = new FileOutputStream(target)) {
            copyStream(is, fos);
        } catch (Exception e) {
            AppLog.logException(e);
            return null;
        }
        return target;
    }

    public static File downloadFile(String url, File outputFile) {
        try {
            URL urlObj = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
            // A connection attempt or a single blocked read gives up after 30000 ms instead of
            // waiting indefinitely.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.connect();
            try (InputStream is = connection.getInputStream()) {
                // The result is copyStreamToFile's: the file, or null if writing failed; an
                // exception from getInputStream, such as for an HTTP error status, is logged and
                // null is returned.
                return FileUtils2.copyStreamToFile(is, outputFile);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    public static void copyStream(InputStream inputStream, OutputStream outputStream) {
        byte[] buffer = new byte[8192];
        try {
            int length;
            // read returns -1 at end of stream, and the > 0 test ends the loop there.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        // A null argument is a no-op, so callers can pass a stream that was never opened.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public static byte[] readFileBytes(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            return readStreamBytes(fis);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        // A missing or unreadable file yields an empty array, the same result as an empty file.
        return new byte[0];
    }

    public static byte[] readStreamBytes(InputStream inputStream) {
        byte[] buffer = new byte[1024];
        // Only the in-memory buffer is managed by this try; inputStream is drained but stays open.
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            int length;
            while ((length = inputStream.read(buffer)) > 0) {
                baos.write(buffer, 0, length);
            }
            baos.flush();
            return baos.toByteArray();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return new byte[0];
    }

    public static File copyFileSafely(File fileTmp, File file) {
        try {
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        try (FileInputStream fis = new FileInputStream(fileTmp); FileOutputStream fos = new FileOutputStream(file)) {
            copyStream(fis, fos);
        } catch (Exception e) {
            AppLog.logException(e);
            return null;
        }
        // The temporary source is deleted only after a successful copy; on failure it is kept and
        // null is returned, so its data survives.
        FileUtils.deleteRecursively(fileTmp);
        return file;
    }

    public static File saveBitmap(Bitmap bitmap, File file) {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // Quality 100 keeps the most detail JPEG allows; the file is returned whether or not
            // the write succeeded.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return file;
    }
}
