/*
 * Compresses a decoded Bitmap resource into an in-memory byte array resource, using the format and
 * quality fixed at construction, then releases the input resource.
 */
package app.image.transcode;

import android.graphics.Bitmap;

import app.engine.Resource;
import app.load.Options;
import app.resource.ByteArrayResource;

import java.io.ByteArrayOutputStream;

public class BitmapCompressor implements ResourceTranscoder {
  private final Bitmap.CompressFormat format;
  private final int quality;

  public BitmapCompressor() {
    // Default is JPEG at quality 100, the top of the 0 to 100 range that Bitmap.compress accepts.
    this(Bitmap.CompressFormat.JPEG, 100);
  }

  public BitmapCompressor(Bitmap.CompressFormat format, int quality) {
    this.format = format;
    this.quality = quality;
  }

  @Override
  public Resource transcode(Resource toTranscode, Options options) {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    Bitmap bitmap = (Bitmap) toTranscode.get();
    bitmap.compress(format, quality, os);
    // Recycled only after compress has finished reading the bitmap.
    toTranscode.recycle();
    return new ByteArrayResource(os.toByteArray());
  }
}
