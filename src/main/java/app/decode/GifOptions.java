/*
 * Holds two shared Option keys, each with a default: disableAnimation defaults to Boolean.FALSE
 * and decodeFormat to AppLogger.DEFAULT.
 */
package app.decode;

import load.AppLogger;
import load.Option;

public abstract class GifOptions {
  public static final Option decodeFormat = Option.of(
      "com.bumptech.glide.load.resource.gif.GifOptions.DecodeFormat", AppLogger.DEFAULT);

  public static final Option disableAnimation = Option.of(
      "com.bumptech.glide.load.resource.gif.GifOptions.DisableAnimation", Boolean.FALSE);
}
