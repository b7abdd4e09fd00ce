/*
 * Produces thumbnail LoadData for image Uris, keyed by a UriDataFetcher for the Uri and fetched
 * through ThumbnailFetchers.getImage. It handles a Uri only if ThumbnailUtils.isImageUri accepts
 * it, and it builds data only for sizes that ThumbnailUtils allows.
 */
package loader;

import android.content.Context;
import android.net.Uri;

import options.Options;

import app.thumbnail.ThumbnailFetchers;
import app.thumbnail.ThumbnailUtils;

import key.UriDataFetcher;

import model.ModelLoader;
import model.ModelLoaderFactory;
import model.MultiModelLoaderFactory;

/**
 * Loads image thumbnails for image Uris.
 */
public class MediaStoreImageLoader implements ModelLoader {

    private final Context context;

    public MediaStoreImageLoader(Context context) {
        // Keeps the application context so the loader does not hold on to a shorter-lived one such
        // as an activity.
        this.context = context.getApplicationContext();
    }


    @Override
    public boolean handles(Object model) {
       Uri uri = (Uri)model;
       return this.handlesUri(uri);
    }


    @Override
    public LoadData buildLoadData(Object model, int width, int height, Options options) {
        return this.buildLoadDataInternal((Uri)model, width, height, options);
    }

    public LoadData buildLoadDataInternal(Uri uri, int width, int height, Options options) {
        // Returns null for sizes that are not supported, so this loader offers no data for that
        // request; options are not read.
        return ThumbnailUtils.isSupportedSize(width, height)
                ? new LoadData(new UriDataFetcher(uri), ThumbnailFetchers.getImage(context, uri)) : null;
    }


    public boolean handlesUri(Uri uri) {
        return ThumbnailUtils.isImageUri(uri);
    }


    public static class Factory implements ModelLoaderFactory {
        private final Context context;

        /**
         * Stores the context as given, and each loader converts it to the application context.
         */
        public Factory(Context context) {
            this.context = context;
        }

        @Override
        public ModelLoader build(MultiModelLoaderFactory multiFactory) {
            return new MediaStoreImageLoader(context);
        }
    }
}
