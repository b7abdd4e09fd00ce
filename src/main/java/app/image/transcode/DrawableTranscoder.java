/*
 * Routes a Drawable resource to one of two injected transcoders by its runtime type. A
 * BitmapDrawable's bitmap is rewrapped as a bitmap resource for the bitmap transcoder. A
 * BitmapProvider drawable goes unchanged to the GIF transcoder. Any other drawable gives null.
 */
package app.image.transcode;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.bitmap.BitmapResourceFactory;
import app.decode.BitmapProvider;
import app.engine.Resource;
import app.load.Options;
import app.store.FileStore;

public final class DrawableTranscoder implements ResourceTranscoder {
  private final FileStore bitmapPool;
  private final ResourceTranscoder bitmapTranscoder;
  private final ResourceTranscoder gifTranscoder;

  public DrawableTranscoder(FileStore bitmapPool,
      ResourceTranscoder bitmapTranscoder, ResourceTranscoder gifTranscoder) {
    this.bitmapPool = bitmapPool;
    this.bitmapTranscoder = bitmapTranscoder;
    this.gifTranscoder = gifTranscoder;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  public Resource transcode(Resource toTranscode, Options options) {
    Drawable drawable = (Drawable) toTranscode.get();
    if (drawable instanceof BitmapDrawable) {
      BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
      // A fresh resource is built around the drawable's bitmap together with bitmapPool, so
      // toTranscode itself is not handed on in this branch.
      return (Resource)
          bitmapTranscoder.transcode(
              BitmapResourceFactory.create(bitmapDrawable.getBitmap(), bitmapPool), options);
    } else if (drawable instanceof BitmapProvider) {

      return (Resource)
          gifTranscoder.transcode(
              identity((Resource) toTranscode), options);
    } else {
      // Callers must handle null, because drawables of other types have no transcoder here.
      return null;
    }
  }

  /**
   * Returns its argument unchanged; only the static type differs.
   */
  @SuppressWarnings("unchecked")
  private static Resource identity(Resource toTranscode) {
    return toTranscode;
  }
}
