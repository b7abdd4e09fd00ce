/*
 * Adapts a Drawable to Resource with a size estimate and a recycle that does nothing.
 */
package drawable;

import android.graphics.drawable.Drawable;

import resource.Resource;

final class DrawableWrapperResource extends WrappedDrawable {

  private DrawableWrapperResource(Drawable drawable) {
    super(drawable);
  }

  static Resource create(Drawable drawable) {
    // Returns null for a null drawable instead of constructing one.
    return drawable != null ? new DrawableWrapperResource(drawable) : null;
  }

  @Override
  public Class getResourceClass() {
    return drawable.getClass();
  }

  @Override
  public int getSize() {
    // Four bytes per intrinsic pixel, so 100 by 50 gives 20000; a negative product, as when one
    // side is -1, clamps to 1.
    return Math.max(1, drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() * 4);
  }

  @Override
  public void recycle() { }
}
