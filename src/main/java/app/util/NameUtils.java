/*
 * String helpers for path-like names: finding the parent path, joining a base name and an
 * extension with exactly one dot, and removing an extension.
 */
package app.util;

import android.text.TextUtils;

import java.io.File;

public abstract class NameUtils {

    public static String getParentName(String name) {
        if (TextUtils.isEmpty(name)) {
            return name;
        }
        // A name without a separator, such as "note.txt", returns null.
        return new File(name).getParent();
    }

    public static String joinName(String name, String extension) {
        if (TextUtils.isEmpty(extension)) {
            return name;
        }
        if (extension.startsWith(".")) {
            // "a" with ".txt" and "a" with "txt" both give "a.txt".
            return String.join("", name, extension);
        } else {
            return String.join(".", name, extension);
        }
    }

    public static String stripExtension(String name) {
        if (TextUtils.isEmpty(name)) {
            return name;
        }
        int extensionIndex = name.lastIndexOf(".");
        // The index must be above 0, so a dot-leading name such as ".nomedia" stays whole.
        if (extensionIndex > 0) {
            name = name.substring(0, extensionIndex);
        }
        return name;
    }
}
