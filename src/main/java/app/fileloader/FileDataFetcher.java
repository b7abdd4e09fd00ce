/*
 * Wraps a File as a SimpleResource by passing it straight to the superclass.
 */
package app.fileloader;

import androidx.annotation.NonNull;

import java.io.File;

import resource.SimpleResource;

public class FileDataFetcher extends SimpleResource {
    public FileDataFetcher(@NonNull File file) {
        super(file);
    }
}
