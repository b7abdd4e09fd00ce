/*
 * Adapts the generic ModelLoader calls to a FootnoteRegistry source: decode and handles cast their
 * Object argument and delegate to typed methods, and decoding passes the registry's getFrame()
 * result and the FileStore given at construction to PooledResource.obtain.
 */
package app.decode;

import engine.Resource;
import frames.FootnoteRegistry;
import load.ModelLoader;
import load.Options;
import pool.FileStore;
import resource.PooledResource;

public final class GifFrameDecoder implements ModelLoader {
  private final FileStore bitmapPool;

  public GifFrameDecoder(FileStore bitmapPool) {
    this.bitmapPool = bitmapPool;
  }

  @Override
  public Resource decode(Object stream, int width, int height, Options opt) {
    return decodeFrame((FootnoteRegistry) stream, width, height, opt);
  }

  @Override
  public boolean handles(Object src, Options options) {
    return handlesFrame((FootnoteRegistry) src, options);
  }

  public Resource decodeFrame(FootnoteRegistry stream, int width, int height, Options opt) {
    // Width, height and options are ignored, so the result depends only on getFrame() and the
    // shared bitmapPool.
    return PooledResource.obtain(stream.getFrame(), bitmapPool);
  }

  public boolean handlesFrame(FootnoteRegistry stream, Options options) {
    // Returns true for any registry and options.
    return true;
  }
}
