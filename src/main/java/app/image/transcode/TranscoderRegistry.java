/*
 * Keeps transcoders paired with source and target classes in registration order and looks them up
 * by type compatibility. A lookup first tries identity, then scans entries in the order they were
 * registered. All three public methods synchronize on the registry, so a lookup never runs during
 * a registration.
 */
package app.image.transcode;

import java.util.ArrayList;
import java.util.List;

public class TranscoderRegistry {
  private final List transcoders = new ArrayList<>();

  /**
   * A request from BitmapDrawable to Drawable gets the identity transcoder; otherwise the first
   * matching entry wins, so an earlier registration shadows later ones for the same pair.
   */
  public synchronized ResourceTranscoder getTranscoder(Class fromClass, Class toClass) {
    if (toClass.isAssignableFrom(fromClass)) {
      return IdentityTranscoder.getInstance();
    }
    for (TranscoderEntry entry : (List<TranscoderEntry>) transcoders) {
      if (entry.matches(fromClass, toClass)) {
        return entry.transcoder;
      }
    }
    throw new IllegalArgumentException(
        "No transcoder registered to transcode from " + fromClass + " to " + toClass);
  }

  public synchronized List getTranscoders(Class fromClass, Class toClass) {
    List result = new ArrayList<>();
    if (toClass.isAssignableFrom(fromClass)) {
      result.add(toClass);
      return result;
    }

    for (TranscoderEntry entry : (List<TranscoderEntry>) transcoders) {
      if (entry.matches(fromClass, toClass)) {
        result.add(toClass);
      }
    }
    return result;
  }

  public synchronized void register(Class decodedClass, Class transcodedClass,
      ResourceTranscoder transcoder) {
    transcoders.add(new TranscoderEntry(decodedClass, transcodedClass, transcoder));
  }

  private static final class TranscoderEntry {
    private final Class fromClass;
    private final Class toClass;

    @SuppressWarnings("rawtypes")
    final ResourceTranscoder transcoder;

    @SuppressWarnings("rawtypes")
    TranscoderEntry(
        Class fromClass, Class toClass, ResourceTranscoder transcoder) {
      this.fromClass = fromClass;
      this.toClass = toClass;
      this.transcoder = transcoder;
    }

    public boolean matches(Class fromClass, Class toClass) {
      // The request's source may be a subtype of the entry's from-class, and its target a
      // supertype of the entry's to-class: an entry (Drawable, byte[]) matches a request
      // (BitmapDrawable, byte[]).
      return this.fromClass.isAssignableFrom(fromClass) && toClass.isAssignableFrom(this.toClass);
    }
  }
}
