/*
 * Holds a non-null Drawable for Resource users. It hands out copies made from the drawable's
 * constant state and warms bitmap caches in initialize.
 */
package drawable;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.decode.BitmapProvider;

import checks.Preconditions;

import resource.Initializable;
import resource.Resource;

public abstract class WrappedDrawable implements Resource, Initializable {
  protected final Drawable drawable;

  public WrappedDrawable(Drawable drawable) {
    this.drawable = Preconditions.checkNotNull(drawable);
  }

  @Override
  public final Drawable get() {
    final Drawable.ConstantState constantState = drawable.getConstantState();
    // Each copy from newDrawable has its own bounds and state, so callers do not change the stored
    // drawable. Without a constant state, the stored instance itself is shared.
    return constantState == null ? drawable : constantState.newDrawable();
  }

  @Override
  public void initialize() {
    if (drawable instanceof BitmapDrawable) {
      ((BitmapDrawable) drawable).getBitmap().prepareToDraw();
    } else if (drawable instanceof BitmapProvider) {
      ((BitmapProvider) drawable).getBitmap().prepareToDraw();
    }
  }
}
