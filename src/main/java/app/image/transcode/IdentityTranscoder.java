/*
 * Transcoder that returns its input resource unchanged, shared through one static instance;
 * TranscoderRegistry hands it out when the source type already fits the target.
 */
package app.image.transcode;

import app.engine.Resource;
import app.load.Options;

public class IdentityTranscoder implements ResourceTranscoder {
  private static final IdentityTranscoder INSTANCE = new IdentityTranscoder();

  @SuppressWarnings("unchecked")
  public static ResourceTranscoder getInstance() {
    return INSTANCE;
  }

  @Override
  public Resource transcode(Resource toTranscode, Options options) {
    return toTranscode;
  }
}
