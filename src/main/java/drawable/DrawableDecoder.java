/*
 * Decodes a Drawable into a Resource by wrapping it as is, ignoring width, height and options. The
 * decode and handles overrides forward to decodeDrawable and handlesDrawable.
 */
package drawable;

import android.graphics.drawable.Drawable;

import load.ModelLoader;
import load.Options;

import resource.Resource;

public class DrawableDecoder implements ModelLoader<Drawable, Drawable> {
  @Override
  public Resource decode(Drawable source, int width, int height, Options options) {
    return decodeDrawable(source, width, height, options);
  }

  @Override
  public boolean handles(Drawable source, Options options) {
    return handlesDrawable(source, options);
  }

  /**
   * @see #decode(Drawable, int, int, Options)
   */
  public Resource decodeDrawable(Drawable source, int width, int height,
                             Options options) {
    // A null source gives a null resource.
    return DrawableWrapperResource.create(source);
  }

  /**
   * @see #handles(Drawable, Options)
   */
  public boolean handlesDrawable(Drawable source, Options options) {
    // Accepts every source and every set of options.
    return true;
  }
}
