/*
 * Wraps each input resource as a drawable resource via DrawableResourceFactory, using the Android
 * Resources given at construction; the input is passed on rather than read here.
 */
package app.image.transcode;

import android.content.res.Resources;

import app.bitmap.DrawableResourceFactory;
import app.common.Preconditions;
import app.engine.Resource;
import app.load.Options;

public class ResourceDrawableTranscoder implements ResourceTranscoder {
    private final Resources resources;

    public ResourceDrawableTranscoder(Resources resources) {
        this.resources = Preconditions.checkNotNull(resources);
    }

    @Override
    public Resource transcode(Resource toTranscode, Options options) {
        return DrawableResourceFactory.create(resources, toTranscode);
    }
}
