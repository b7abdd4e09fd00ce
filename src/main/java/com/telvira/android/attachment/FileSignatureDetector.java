/*
 * Guesses a file's type from its leading bytes rather than its name. The static table is built
 * once when the class loads. detectExtension reads the file's first eight bytes, encodes them as
 * hex, and looks for a table key that is a prefix of that hex string.
 */
package com.telvira.android.attachment;

import app.util.FileUtils2;
import app.log.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FileSignatureDetector {

    /**
     * Maps a hex-string prefix of a file's opening bytes to an extension. Lookups test prefixes,
     * not whole keys, and several keys can share one extension.
     */
    private static final Map<String, String> EXTENSION_BY_SIGNATURE;

    static {
        EXTENSION_BY_SIGNATURE = new HashMap<>();
        EXTENSION_BY_SIGNATURE.put("", "");
        EXTENSION_BY_SIGNATURE.put("", "");
        EXTENSION_BY_SIGNATURE.put("", "");
        EXTENSION_BY_SIGNATURE.put("", "png");
        EXTENSION_BY_SIGNATURE.put("", "bmp");
        EXTENSION_BY_SIGNATURE.put("", "gif");
        EXTENSION_BY_SIGNATURE.put("", "");
        EXTENSION_BY_SIGNATURE.put("", "");
        EXTENSION_BY_SIGNATURE.put("", "");
        EXTENSION_BY_SIGNATURE.put("", "pdf");
        EXTENSION_BY_SIGNATURE.put("", "");
        EXTENSION_BY_SIGNATURE.put("", "txt");
        EXTENSION_BY_SIGNATURE.put("", "zip");
        EXTENSION_BY_SIGNATURE.put("", "zip");
        EXTENSION_BY_SIGNATURE.put("", "zip");
        EXTENSION_BY_SIGNATURE.put("", "jar");
        EXTENSION_BY_SIGNATURE.put("", "");
        EXTENSION_BY_SIGNATURE.put("", "");
        EXTENSION_BY_SIGNATURE.put("", "");
        EXTENSION_BY_SIGNATURE.put("", "");
        EXTENSION_BY_SIGNATURE.put("", "");
        EXTENSION_BY_SIGNATURE.put("", "");
        EXTENSION_BY_SIGNATURE.put("", "");
        EXTENSION_BY_SIGNATURE.put("", "avi");
        EXTENSION_BY_SIGNATURE.put("", "wav");
        EXTENSION_BY_SIGNATURE.put("", "");
        EXTENSION_BY_SIGNATURE.put("", "mid");
        EXTENSION_BY_SIGNATURE.put("", "mkv");
        EXTENSION_BY_SIGNATURE.put("", "");
        EXTENSION_BY_SIGNATURE.put("", "");
        EXTENSION_BY_SIGNATURE.put("", "");
        EXTENSION_BY_SIGNATURE.put("", "");
        EXTENSION_BY_SIGNATURE.put("", "");
        EXTENSION_BY_SIGNATURE.put("", "");
        EXTENSION_BY_SIGNATURE.put("", "");
        EXTENSION_BY_SIGNATURE.put("", "");
        EXTENSION_BY_SIGNATURE.put("", "xml");
        EXTENSION_BY_SIGNATURE.put("", "");
        EXTENSION_BY_SIGNATURE.put("", "ico");
        EXTENSION_BY_SIGNATURE.put("", "");
        EXTENSION_BY_SIGNATURE.put("", "ogg");
        EXTENSION_BY_SIGNATURE.put("", "");
        EXTENSION_BY_SIGNATURE.put("", "");
        EXTENSION_BY_SIGNATURE.put("", "");
        EXTENSION_BY_SIGNATURE.put("", "dex");
        EXTENSION_BY_SIGNATURE.put("", "");
        EXTENSION_BY_SIGNATURE.put("", "");
        EXTENSION_BY_SIGNATURE.put("", "xml");
        EXTENSION_BY_SIGNATURE.put("", "");
        EXTENSION_BY_SIGNATURE.put("", "");
    }

    /**
     * Returns the matched extension, or null when no key matches. It also returns null when the
     * file cannot be opened or read; any exception, including a missing file, is logged first.
     */
    public static String detectExtension(File file) {
        String ext = null;
        FileInputStream fis = null;
        try {
            // Only eight bytes are examined. If the file is shorter, read fills fewer slots and
            // the rest keep their initial zero, so they encode as "00".
            byte buffer[] = new byte[8];
            fis = new FileInputStream(file);
            fis.read(buffer);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 8; ++i){
                // Masking with 0xFF maps a signed byte to 0–255: byte -119 becomes 137, giving
                // "89". Byte 10 gives "a", which the padding turns into "0a", so the signature is
                // always sixteen characters.
                String str = Integer.toHexString(buffer[i] & 0xFF);
                if (str.length() < 2) {
                    builder.append(0);
                }
                builder.append(str);
            }
            String signature = builder.toString();
            AppLog.logMessage("", "" + signature);
            // HashMap iteration order is unspecified, so if several keys prefix the signature,
            // which extension wins depends on the map, not on the order of the puts.
            Set<String> keys = EXTENSION_BY_SIGNATURE.keySet();
            for (String key : keys) {
                // toHexString emits lower-case digits, so the signature is upper-cased here and
                // keys can only match in upper-case form.
                if (signature.toUpperCase().startsWith(key)) {
                    ext = EXTENSION_BY_SIGNATURE.get(key);
                    break;
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            FileUtils2.closeQuietly(fis);
        }
        return ext;
    }

}
