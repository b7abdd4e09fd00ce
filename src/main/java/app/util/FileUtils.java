/*
 * File-system helpers: a recursive delete that removes children before their directory, a
 * base-name extractor, and a recursive size total. Both recursive methods treat a null or empty
 * listing as having no children.
 */
package app.util;

import app.log.AppLog;
import app.util2.EmptyUtils;

import java.io.File;

public abstract class FileUtils {

    public static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            // listFiles returns null on an I/O error. Then only the directory itself is tried, and
            // that delete fails if children remain.
            if (!EmptyUtils.isEmptyArray(listFiles)) {
                for (File child : listFiles) {
                    // Children must go first because File.delete cannot remove a non-empty
                    // directory.
                    deleteRecursively(child);
                }
            }
            try {
                file.delete();
            } catch (Exception e) {
                AppLog.logException(e);
            }
        } else {
            try {
                file.delete();
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    public static String getFileNameWithoutExtension(File file) {
        String name = file.getName();
        int index = name.lastIndexOf('.');
        // Cuts at the last dot, so "a.tar.gz" gives "a.tar" and ".profile" gives "".
        if (index >= 0) {
            return name.substring(0, index);
        }
        return name;
    }

    public static long getFolderSize(File folder) {
        long folderSize = 0;
        if (folder.isDirectory()) {
            String[] list = folder.list();
            if (!EmptyUtils.isEmptyArray(list)) {
                for (String name : list) {
                    File childFolder = new File(folder, name);
                    // Sums file lengths in bytes; a file that has vanished meanwhile adds 0.
                    folderSize += childFolder.isDirectory() ? getFolderSize(childFolder) : childFolder.length();
                }
            }
        } else {
            folderSize += folder.length();
        }
        return folderSize;
    }
}
