/*
 * Shows a dialog for naming a category and picking its color. It is prefilled from an existing
 * category when one is set, and otherwise set up for a new one. onCreate inflates the layout and
 * initViews binds it once, reading the category, title and palette at that point, so setCategory
 * and setListener must be called before the dialog is first shown. The color button opens a popup
 * of palette swatches, and the chosen color is kept in index for getColor. Positive, negative and
 * the keyboard's Done action are only forwarded to the listener, which reads getInputText and
 * getColor and decides whether to dismiss.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.adapter.CategoryIconAdapter;
import app.callback.DialogCallback;
import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.CategoryEntity;
import app.util2.EmptyUtils;
import app.log.AppLog;
import app.popup.CategoryColorPopup;
import app.base.BaseDialog;
import app.util.DrawableHelper;
import app.util.KeyboardUtils;
import app.util.ViewHelper;

import org.apache.commons.lang3.StringUtils;

public class CategoryDialog extends BaseDialog {

    /**
     * Palette offered in the color popup; the first entry is the default color for a new category
     * and the fallback in getColor.
     */
    private String[] colors = new String[]{"#38B0EB", "#FF5A7C", "#57C2FB", "#8C6991", "#F8A942", "#164B5E", "#DB4D52", "#008C8C", "#F87489", "#16D6D9", "#E62565", "#00C5AA", "#607D8B", "#B3346C"};
    private TextView colorButton;
    private TextView descriptionView;
    private CategoryEntity category;
    private boolean focusRequested;
    private TextView negativeButton;
    private EditText nameInput;
    private TextView positiveButton;
    /**
     * Holds the color int last picked in the popup, not a position in colors; it stays 0 until a
     * swatch is chosen.
     */
    private int index;
    private DialogCallback listener;

    public CategoryDialog(Context context) {
        super(context);
        setFocusable2(true);
        // Touching outside does not close the dialog, so a stray tap does not throw away typed
        // text.
        setCanceledOnTouchOutside(false);
    }

    private void initViews() {
        ((TextView) findViewById(R.id.tv_title)).setText(TextUtils.isEmpty(title) ? getStringById(R.string.new_category) : title);
        descriptionView = (TextView) findViewById(R.id.tv_description);
        // The description is shown only when creating, that is while no category has been set.
        descriptionView.setVisibility(EmptyUtils.isNull(category) ? View.VISIBLE : View.GONE);
        nameInput = (EditText) findViewById(R.id.et_content);
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the soft keyboard acts like the positive button; returning true consumes
                // the action, and other actions return false so they keep their default handling.
                if (EditorInfo.IME_ACTION_DONE == actionId) {
                    if (EmptyUtils.isNotNull(listener)) {
                        listener.onPositiveClick(CategoryDialog.this);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        nameInput.setText(EmptyUtils.isNull(category) ? "" : category.getName());
        nameInput.setCursorVisible(true);
        // Puts the cursor after the existing name. When a name is present, the next step selects
        // all of it so typing replaces it; for an empty field the cursor simply sits at position
        // 0.
        nameInput.setSelection(nameInput.getText().length());
        if (nameInput.getText().length() > 0) {
            nameInput.selectAll();
        }
        colorButton = (TextView) findViewById(R.id.button_neutral);
        // The button's icon shows the starting color: the category's current color, or the first
        // palette entry for a new category.
        colorButton.setCompoundDrawablesRelative(createColorDrawable(EmptyUtils.isNull(category) ? Color.parseColor(colors[0]) : category.obtainColor()), null, null, null);
        colorButton.setVisibility(View.VISIBLE);
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CategoryColorPopup popup = new CategoryColorPopup(context);
                CategoryIconAdapter iconAdapter = new CategoryIconAdapter(context, R.layout.item_category_color);
                iconAdapter.setColor(EmptyUtils.isNull(category) ? Color.parseColor(colors[0]) : category.obtainColor());
                iconAdapter.setClickListener(new BaseListAdapter.OnItemClickListener() {
                    // Closes the popup, records the picked color for getColor and repaints the
                    // button icon in that color.
                    public void handleClick(View view, Integer color) {
                        popup.dismiss();
                        index = color;
                        colorButton.setCompoundDrawablesRelative(createColorDrawable(color), null, null, null);
                    }

                    @Override
                    public void onItemClick(View view, Object item) {
                        handleClick(view, (Integer) item);
                    }
                });

                // Each entry is parsed on its own, so a string that Color.parseColor rejects is
                // logged and skipped while the other swatches are still added.
                for (String color : colors) {
                    try {
                        iconAdapter.add(Color.parseColor(color));
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
                popup.setAdapter(iconAdapter);
                // Anchored at the bottom with zero offsets, in the window that holds the clicked
                // button.
                popup.showAtLocation(v, Gravity.BOTTOM, 0, 0);
            }
        });
        negativeButton = (TextView) findViewById(R.id.button_negative);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before notifying; the dialog itself stays open unless the
                // listener dismisses it.
                KeyboardUtils.hideKeyboard(nameInput);
                if (EmptyUtils.isNotNull(listener)) {
                    listener.onNegativeClick(CategoryDialog.this);
                }
            }
        });
        positiveButton = (TextView) findViewById(R.id.button_positive);
        positiveButton.setText(EmptyUtils.isNull(category) ? R.string.create : R.string.save);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(nameInput);
                if (EmptyUtils.isNotNull(listener)) {
                    listener.onPositiveClick(CategoryDialog.this);
                }
            }
        });
    }

    /**
     * Returns the name without leading and trailing whitespace, e.g. "  Work " gives "Work"; blank
     * input gives an empty string, so callers can test for emptiness directly.
     */
    public String getInputText() {
        return StringUtils.trimToEmpty(String.valueOf(nameInput.getText()));
    }

    public void showKeyboard() {
        // Shakes the name field to draw the eye to it; the keyboard itself is opened from
        // onWindowFocusChanged.
        ViewHelper.shakeView(nameInput);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_create_category);
        // A failure while binding views is logged rather than rethrown, so the dialog still
        // appears.
        try {
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Opens the keyboard only the first time the window gains focus; later focus returns, such
        // as after the color popup closes, leave the keyboard as it is.
        if (hasFocus && !focusRequested) {
            focusRequested = true;
            KeyboardUtils.showKeyboard(nameInput);
        }
    }

    public void setCategory(CategoryEntity category) {
        this.category = category;
    }

    public int getColor() {
        // 0 means no color was picked, so the category's current color is kept, or the first
        // palette color is used for a new category. Every palette entry is opaque, so none of them
        // parses to 0.
        if (index == 0) {
            return EmptyUtils.isNull(category) ? Color.parseColor(colors[0]) : category.obtainColor();
        }
        return index;
    }

    public Drawable createColorDrawable(int color) {
        // The icon is tinted with the given color and sized to dp_24 here, because
        // setCompoundDrawablesRelative draws with the drawable's own bounds.
        return DrawableHelper.createTintedDrawable(context, R.drawable.ic_category, color, getResourcesSafely().getDimensionPixelSize(R.dimen.dp_24));
    }

    public void setListener(DialogCallback listener) {
        this.listener = listener;
    }
}
