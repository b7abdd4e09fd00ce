/*
 * Turns a resource holding a BitmapProvider into a byte array resource built from the provider's
 * buffer through ByteBuffers.toBytes; any other payload fails the cast.
 */
package app.image.transcode;

import app.common.ByteBuffers;
import app.decode.BitmapProvider;
import app.engine.Resource;
import app.load.Options;
import app.resource.ByteArrayResource;

public class GifDrawableBytesTranscoder implements ResourceTranscoder {
    @Override
    public Resource transcode(Resource toTranscode, Options options) {
        BitmapProvider gifData = (BitmapProvider) toTranscode.get();
        return new ByteArrayResource(ByteBuffers.toBytes(gifData.getBuffer()));
    }
}
