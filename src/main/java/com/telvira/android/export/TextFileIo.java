/*
 * Reads and writes text files. readFile and readStreamFully read every byte and decode it with the
 * platform default charset. readFileWithCharset and readStreamWithCharset first guess the charset
 * with juniversalchardet. Writing always encodes UTF-8 and creates a missing parent directory and
 * file first. Every method logs its exceptions; readers then return "" and writers return the
 * file, so an empty result can also mean a failure.
 */
package com.telvira.android.export;

import android.text.TextUtils;

import app.log.AppLog;

import org.mozilla.universalchardet.CharsetListener;
import org.mozilla.universalchardet.UniversalDetector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.mozilla.universalchardet.CharsetListener;
import org.mozilla.universalchardet.UniversalDetector;

public abstract class TextFileIo {

    public static String readFile(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            return TextFileIo.readStreamFully(in);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return "";
    }

    public static String readStream(InputStream stream) {
        return readStreamFully(stream);
    }

    public static String readFileWithCharset(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            return readStreamWithCharset(in);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return "";
    }

    public static String readStreamWithCharset(InputStream stream) {
        // The listener is left empty; the guess is read with getDetectedCharset after dataEnd
        // instead.
        UniversalDetector charsetDetector = new UniversalDetector(new CharsetListener() {
            @Override
            public void report(String nsCharset) {

            }
        });

        try {
            int initialLength;
            // Only the byte count reported by available() is read, in a single read call, and a
            // stream reporting 0 bytes gives "".
            if ((initialLength = stream.available()) > 0) {
                byte[] buffer = new byte[initialLength];
                stream.read(buffer, 0, initialLength);

                // The charset is guessed from at most the first 4 KB
                int maxReadLength = initialLength > 1024 * 4 ? 1024 * 4 : initialLength;
                charsetDetector.handleData(buffer, 0, maxReadLength);
                charsetDetector.dataEnd();
                String charset = charsetDetector.getDetectedCharset();
                // There are three outcomes: with no guess the platform default is used, a
                // supported charset name is used directly, and an unsupported name falls back to
                // the String constructor's default decoding.
                if (TextUtils.isEmpty(charset)) {
                    return new String(buffer, Charset.defaultCharset());
                } else if (Charset.isSupported(charset)){
                    return new String(buffer, charset);
                } else {
                    return new String(buffer);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return "";
    }

    public static String readStreamFully(InputStream stream) {
        try (ByteArrayOutputStream ous = new ByteArrayOutputStream()){
            byte[] buffer = new byte[1024];
            int length;
            // The loop ends when read returns 0 or -1.
            while ((length = stream.read(buffer, 0, 1024)) > 0) {
                ous.write(buffer, 0, length);
                ous.flush();
            }
            buffer = ous.toByteArray();
            // The bytes are decoded with the platform default charset, with no charset detection.
            return new String(buffer);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return "";
    }

    public static File writeFile(File file, String data) {
        return writeFile(file, data, false);
    }

    /**
     * With append true, data is added to the end of the file; TextPackExporter uses this to join
     * several notes into one Markdown file.
     */
    public static File writeFile(File file, String data, boolean append) {
        try {
            File parentFile = file.getParentFile();
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            try (FileOutputStream fos = new FileOutputStream(file, append)){
                writeString(data, fos);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return file;
    }

    public static void writeString(String data, OutputStream stream) {
        // Closing the writer also closes the stream passed in, so the caller's stream cannot be
        // used after this call.
        try (OutputStreamWriter writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8)) {
            writer.write(data);
            writer.flush();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

}
