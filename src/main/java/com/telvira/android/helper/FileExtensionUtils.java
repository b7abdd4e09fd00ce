package com.telvira.android.helper;

import org.apache.commons.lang3.StringUtils;

/**
 * File-name extensions of the app's own formats.
 */
public class FileExtensionUtils {

    /** A note zipped with its attachments, as synced and exported. */
    public static final String PACK_EXTENSION = "textpack";

    /** "website" and "textpack" give "website.textpack". */
    public static String appendExtension(String name, String extension) {
        return StringUtils.join(name, ".", StringUtils.removeStart(extension, "."));
    }
}
