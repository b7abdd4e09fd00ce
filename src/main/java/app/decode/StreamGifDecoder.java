/*
 * Turns an InputStream into a ByteBuffer and hands it to another ModelLoader for decoding. handles
 * accepts a stream only when disableAnimation is false and ThumbDecoder, given the parser list and
 * array pool, reports the header as GIF. decode then reads the whole stream into memory, wraps the
 * bytes and passes width, height and options through unchanged.
 */
package app.decode;

import android.util.Log;

import engine.Resource;
import load.HeaderParser;
import load.ModelLoader;
import load.Options;
import load.ThumbDecoder;
import pool.ArrayPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public class StreamGifDecoder implements ModelLoader {
  private final List parsers;
  private final ModelLoader byteBufferDecoder;
  private final ArrayPool byteArrayPool;

  public StreamGifDecoder(
      List parsers, ModelLoader byteBufferDecoder, ArrayPool byteArrayPool) {
    this.parsers = parsers;
    this.byteBufferDecoder = byteBufferDecoder;
    this.byteArrayPool = byteArrayPool;
  }

  @Override
  public Resource decode(Object source, int width, int height, Options options) throws IOException {
    return decodeStream((InputStream) source, width, height, options);
  }

  @Override
  public boolean handles(Object source, Options options) throws IOException {
    return handlesStream((InputStream) source, options);
  }

  public Resource decodeStream(InputStream source, int width, int height,
                                            Options options) throws IOException {
    byte[] data = readStream(source);

    // A read failure gives null rather than an exception, so the caller receives null when the
    // stream breaks mid-read.
    if (data == null) {
      return null;
    }
    ByteBuffer byteBuffer = ByteBuffer.wrap(data);
    return byteBufferDecoder.decode(byteBuffer, width, height, options);
  }

  public boolean handlesStream(InputStream source, Options options) throws IOException {
    // The option value is unboxed, so a null from get would throw; && short-circuits, so disabled
    // animation skips header sniffing entirely.
    return !(Boolean) options.get(GifOptions.disableAnimation)
        && ThumbDecoder.getType(parsers, source, byteArrayPool) == HeaderParser.ImageType.GIF;
  }

  private static byte[] readStream(InputStream is) {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(16384);
    try {
      // Reads in 16384-byte chunks: a 40000-byte stream takes reads of 16384, 16384 and 7232 bytes
      // before read returns -1.
      byte[] buffer = new byte[16384];
      int size;
      while ((size = is.read(buffer)) != -1) {
        byteArrayOutputStream.write(buffer, 0, size);
      }

      byteArrayOutputStream.flush();
    } catch (IOException e) {
      // Level 5 is Log.WARN, matching the Log.w call below.
      if (Log.isLoggable("StreamGifDecoder", 5)) {
        Log.w("StreamGifDecoder", "Error reading data from stream", e);
      }
      return null;
    }
    return byteArrayOutputStream.toByteArray();
  }
}
