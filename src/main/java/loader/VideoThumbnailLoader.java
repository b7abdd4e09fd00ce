/*
 * Produces thumbnail LoadData for video Uris through ThumbnailFetchers.getVideo, keyed by a
 * UriDataFetcher. Data is built only when ThumbnailUtils accepts the requested size and the
 * VideoFrameOptions.FRAME_TIME option is exactly -1; any other request gets null.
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

import video.VideoFrameOptions;

/** Loads video thumbnails for video Uris. */
public class VideoThumbnailLoader implements ModelLoader {


    private final Context context;

    public VideoThumbnailLoader(Context context) {
        // Keeps the application context so a shorter-lived context is not held alive.
        this.context = context.getApplicationContext();
    }


    /**
     * True only for an explicit -1L. A missing option gives null, which counts as not unset here,
     * and a time such as 5000L also gives false, so buildLoadDataInternal returns null.
     */
    private boolean isFrameTimeUnset(Options options) {
        Long frameTime = (Long) options.get(VideoFrameOptions.FRAME_TIME);
        boolean unset;
        // The null check comes first because unboxing a null Long would throw.
        if (frameTime != null && frameTime == -1L) {
            unset = true;
        } else {
            unset = false;
        }

        return unset;
    }


    @Override
    public boolean handles(Object model) {
        Uri uri = (Uri)model;
        return this.handlesUri(uri);
    }

    @Override
    public LoadData buildLoadData(Object model, int width, int height, Options options) {
        return buildLoadDataInternal((Uri)model, width, height, options);
    }

    public LoadData buildLoadDataInternal(Uri uri, int width, int height, Options options) {
        // Both checks must pass, and the size is checked first.
        return ThumbnailUtils.isSupportedSize(width, height) && this.isFrameTimeUnset(options)
                ? new LoadData(new UriDataFetcher(uri), ThumbnailFetchers.getVideo(this.context, uri)) : null;
    }


    /** Returns true if the given Uri is a video Uri. */
    public boolean handlesUri(Uri uri) {
        return ThumbnailUtils.isVideoUri(uri);
    }


    public static class Factory implements ModelLoaderFactory {
        private final Context context;

        public Factory(Context context) {
            this.context = context;
        }

        @Override
        public ModelLoader build(MultiModelLoaderFactory multiFactory) {
            return new VideoThumbnailLoader(this.context);
        }

    }
}
