/*
 * Wraps a RecyclerView item view with a per-holder cache of child views looked up by id, plus
 * fluent setters that each return this for chaining. Almost every setter goes through
 * findViewCached, which throws when the id is absent from the item layout. Type-specific setters
 * check the view's class and silently do nothing on a mismatch, while generic ones such as
 * padding, visibility, tags, backgrounds and listeners apply to any view. The item view's tag
 * points back to the holder until setItemTag replaces it.
 */
package app.base;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.TintableBackgroundView;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import app.util.TextViewUtils;
import app.util2.EmptyUtils;

import java.util.HashMap;
import java.util.Map;

public class ItemViewHolder extends RecyclerView.ViewHolder {

  /**
   * Cache from view id to child view, filled lazily by findViewCached and never cleared.
   */
  private SparseArray views = new SparseArray();
  private int position;
  private Map extras = new HashMap<Integer, Object>(8);

  public ItemViewHolder(View itemView) {
    super(itemView);
    // Lets code that holds only the item view recover this holder through getTag; setItemTag
    // overwrites this link.
    itemView.setTag(this);
  }

  public static ItemViewHolder inflate2(Context context, int layoutResource, ViewGroup parent) {
      // attachToRoot is false so the parent supplies the layout params while RecyclerView performs
      // the attach itself.
      View view = LayoutInflater.from(context).inflate(layoutResource, parent, false);
      return new ItemViewHolder(view);
  }

  public ItemViewHolder setItemLongClickListener(View.OnLongClickListener listener) {
    itemView.setOnLongClickListener(listener);
    return this;
  }

  public ItemViewHolder setViewPadding(int id, int start, int top, int end, int bottom) {
    View view = findViewCached(id);
    view.setPaddingRelative(start, top, end, bottom);
    return this;
  }
  
  /**
   * Acts on whatever view is passed, which need not belong to this item.
   */
  public ItemViewHolder setPadding(View view, int start, int top, int end, int bottom) {
    view.setPaddingRelative(start, top, end, bottom);
    return this;
  }

  public ItemViewHolder setImageScaleType(int id, ImageView.ScaleType scaleType) {
    View view = findViewCached(id);
    if (view instanceof ImageView) {
      ((ImageView)view).setScaleType(scaleType);
    }
    return this;
  }

  public ItemViewHolder setViewTag(int id, Object object) {
    View view = findViewCached(id);
    view.setTag(object);
    return this;
  }

  public ItemViewHolder setItemTag(Object object) {
    itemView.setTag(object);
    return this;
  }

  public ItemViewHolder setText2(int id, CharSequence text) {
    // EDITABLE makes the TextView keep its text as an Editable, so the result of getText can be
    // changed in place.
    return setTextWithBufferType(id, text, TextView.BufferType.EDITABLE);
  }

  public ItemViewHolder setTextWithBufferType(int id, CharSequence text, TextView.BufferType type) {
    View view = findViewCached(id);
    if (view instanceof TextView) {
      ((TextView) view).setText(text, type);
    }
    return this;
  }

  public ItemViewHolder setTextAppearance2(int id, int style) {
    // Unlike the other text setters, this one casts without a type check, so an id for a
    // non-TextView throws ClassCastException.
    TextView textView = (TextView) findViewCached(id);
    textView.setTextAppearance(style);
    return this;
  }

  public ItemViewHolder setTextColor2(int id, int textColor) {
    View view = findViewCached(id);
    if (view instanceof TextView) {
      ((TextView) view).setTextColor(textColor);
    }
    return this;
  }

  public ItemViewHolder setTextWithStyle(int id, CharSequence text, TextView.BufferType type, int style) {
    View view = findViewCached(id);
    if (view instanceof TextView) {
      TextViewUtils.setEllipsizedText((TextView) view, text, type, style);
    }
    return this;
  }

  public ItemViewHolder setTypeface2(int id, Typeface typeface) {
    View view = findViewCached(id);
    if (view instanceof TextView) {
      ((TextView) view).setTypeface(typeface);
    }
    return this;
  }

  /**
   * Stores a position value of its own, separate from RecyclerView's adapter position for this
   * holder.
   */
  public ItemViewHolder setPosition(int position) {
    this.position = position;
    return this;
  }

  public ItemViewHolder setVisibility2(int id, int visibility) {
    View view = findViewCached(id);
    view.setVisibility(visibility);
    return this;
  }

  /**
   * setVisibility, setText, setMaxLines, setChecked and setOnClickListener are plain aliases of
   * their numbered counterparts.
   */
  public ItemViewHolder setVisibility(int id, int visibility) {
    return setVisibility2(id, visibility);
  }

  public ItemViewHolder setText(int id, CharSequence text) {
    return setText2(id, text);
  }

  public ItemViewHolder setMaxLines(int id, int lines) {
    return setMaxLines2(id, lines);
  }

  public ItemViewHolder setChecked(int id, boolean checked) {
    return setChecked2(id, checked);
  }

  public ItemViewHolder setOnClickListener(int id, View.OnClickListener listener) {
    return setOnClickListener2(id, listener);
  }

  /**
   * Appends to the current text instead of replacing it; views that are not TextViews are skipped.
   */
  public ItemViewHolder appendText(int id, CharSequence text) {
    View view = findViewCached(id);
    if (view instanceof TextView) {
      ((TextView) view).append(text);
    }
    return this;
  }

  public ItemViewHolder appendString(int id, String text) {
    View view = findViewCached(id);
    if (view instanceof TextView) {
      ((TextView) view).append(text);
    }
    return this;
  }

  /**
   * The return type is inferred at the call site, so asking for the wrong view class fails with
   * ClassCastException there, not here.
   */
  public <T extends View> T getView(int id) {
    return findViewCached(id);
  }
  
  public ViewGroup.LayoutParams getLayoutParams2(int id) {
      return findViewCached(id).getLayoutParams();
  }

  /**
   * The first request for an id searches the item view and caches the result, and later requests
   * skip the search. A missing id throws NullPointerException instead of returning null. Because
   * cached entries are never cleared, a child replaced after its first lookup keeps the old
   * reference.
   */
  @SuppressWarnings("unchecked")
  public <T extends View> T findViewCached(int id) {
    View view = (View)views.get(id);
    if (EmptyUtils.isNull(view)) {
      view = itemView.findViewById(id);
      if (!EmptyUtils.isNull(view)) {
        views.put(id, view);
      } else {
        throw new NullPointerException("it's null...");
      }
    }
    return (T) view;
  }

  public ItemViewHolder postDelayed2(int id, Runnable runnable, long delayMillis) {
    View view = findViewCached(id);
    // The runnable runs on the UI thread through the child view's queue once the delay has passed.
    view.postDelayed(runnable, delayMillis);
    return this;
  }

  public ItemViewHolder setBackground2(int id, Drawable background) {
    View view = findViewCached(id);
    view.setBackground(background);
    return this;
  }

  public ItemViewHolder setBackgroundResource2(int id, int background) {
    View view = findViewCached(id);
    view.setBackgroundResource(background);
    return this;
  }

  public ItemViewHolder setViewBackgroundResource(View view, int background) {
    view.setBackgroundResource(background);
    return this;
  }

  /**
   * Views implementing TintableBackgroundView, such as AppCompat widgets, receive the support
   * tint, and all others go through ViewCompat. The colour is wrapped in a single-state
   * ColorStateList that applies to every state.
   */
  public ItemViewHolder setBackgroundTintColor(int id, int color) {
    View view = findViewCached(id);
    if (view instanceof TintableBackgroundView) {
      ((TintableBackgroundView) view).setSupportBackgroundTintList(ColorStateList.valueOf(color));
    } else {
      ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color));
    }
    return this;
  }

  public ItemViewHolder setBackgroundTintList(int id, ColorStateList tintList) {
    View view = findViewCached(id);
    if (view instanceof TintableBackgroundView) {
      ((TintableBackgroundView) view).setSupportBackgroundTintList(tintList);
    } else {
      ViewCompat.setBackgroundTintList(view, tintList);
    }
    return this;
  }

  public ItemViewHolder setChecked2(int id, boolean checked) {
    View view = findViewCached(id);
    // Works for any Checkable view, so it covers CompoundButton as well as checkable
    // MaterialButton.
    if (view instanceof Checkable) {
      ((Checkable) view).setChecked(checked);
    }
    return this;
  }

  public ItemViewHolder setCompoundDrawablePadding2(int id, int padding) {
    View view = findViewCached(id);
    if (view instanceof TextView) {
      ((TextView) view).setCompoundDrawablePadding(padding);
    }
    return this;
  }

  public ItemViewHolder setCompoundDrawables(int id, Drawable start, Drawable top, Drawable end, Drawable bottom) {
    View view = findViewCached(id);
    // Drawables are relative, so start and end follow the layout direction.
    if (view instanceof TextView) {
      ((TextView) view).setCompoundDrawablesRelative(start, top, end, bottom);
    }
    return this;
  }

  public ItemViewHolder setGravity2(int id, int gravity) {
    View view = findViewCached(id);
    if (view instanceof TextView) {
      ((TextView) view).setGravity(gravity);
    }
    return this;
  }

  public ItemViewHolder setImageDrawable2(int id, Drawable drawable) {
    View view = findViewCached(id);
    if (view instanceof ImageView) {
      ((ImageView)view).setImageDrawable(drawable);
    }
    return this;
  }

  public ItemViewHolder setImageResource2(int id, int resId) {
    View view = findViewCached(id);
    if (view instanceof ImageView) {
      ((ImageView)view).setImageResource(resId);
    }
    return this;
  }

  public ItemViewHolder setImageTintList2(int id, ColorStateList tintList) {
    View view = findViewCached(id);
    if (view instanceof ImageView) {
      ((ImageView)view).setImageTintList(tintList);
    }
    return this;
  }

  public ItemViewHolder setLinkTextColor2(int id, int color) {
    View view = findViewCached(id);
    if (view instanceof TextView) {
      ((TextView) view).setLinkTextColor(color);
    }
    return this;
  }

  public ItemViewHolder setIconTint2(int id, ColorStateList iconTintList) {
    View view = findViewCached(id);
    // Only MaterialButton has an icon tint; other views are skipped.
    if (view instanceof MaterialButton) {
      ((MaterialButton)view).setIconTint(iconTintList);
    }
    return this;
  }

  public ItemViewHolder setMaxLines2(int id, int lines) {
    View view = findViewCached(id);
    if (view instanceof TextView) {
      ((TextView) view).setMaxLines(lines);
    }
    return this;
  }

  public ItemViewHolder setOnCheckedChangeListener2(int id, CompoundButton.OnCheckedChangeListener listener) {
    View view = findViewCached(id);
    // Only CompoundButton subclasses accept this listener; other views are skipped.
    if (view instanceof CompoundButton) {
      ((CompoundButton)view).setOnCheckedChangeListener(listener);
    }
    return this;
  }


  public ItemViewHolder setOnClickListener2(int id, View.OnClickListener listener) {
    View view = findViewCached(id);
    view.setOnClickListener(listener);
    return this;
  }

  public ItemViewHolder setItemClickListener(View.OnClickListener listener) {
    // Sets the click for the whole row, whereas setOnClickListener2 targets a single child.
    itemView.setOnClickListener(listener);
    return this;
  }

  public ItemViewHolder setOnLongClickListener2(int id, View.OnLongClickListener listener) {
    View view = findViewCached(id);
    view.setOnLongClickListener(listener);
    return this;
  }

}
