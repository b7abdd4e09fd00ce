/*
 * Adapts File models to the ModelLoader interface: the generic buildLoadData and handles cast
 * their Object argument to File and forward to typed methods, so any other model type throws
 * ClassCastException. Every file is accepted and wrapped in a FileDataFetcher, with width, height
 * and options ignored.
 */
package app.fileloader;

import androidx.annotation.NonNull;

import app.data.Resource;
import app.model.ModelLoader;
import app.model.Options;

import java.io.File;

public class FileLoader implements ModelLoader {
    @Override
    public Resource buildLoadData(@NonNull Object model, int width, int height, @NonNull Options options) {
        return buildFileLoadData((File) model, width, height, options);
    }

    @Override
    public boolean handles(@NonNull Object arg, @NonNull Options options) {
        return handlesFile((File) arg, options);
    }

    public Resource buildFileLoadData(@NonNull File model, int width, int height, @NonNull Options options) {
        return new FileDataFetcher(model);
    }

    public boolean handlesFile(@NonNull File model, @NonNull Options options) {
        return true;
    }
}
