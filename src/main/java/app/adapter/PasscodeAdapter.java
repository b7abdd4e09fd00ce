/*
 * Lays out and draws a phone-style passcode keypad. createKeys builds twelve keys in grid order,
 * and bindKey draws each one as a digit with its letters, a backspace key, or a bottom-left action
 * key whose icon depends on mode. Text and icon colours are fixed at construction from the theme
 * at alpha 205, and mode and padding should be set before binding.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;

import app.base.ItemViewHolder;
import app.model.KeyInput;
import app.notes.text.ThemeUtils;
import app.util.DrawableHelper;
import app.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class PasscodeAdapter extends BaseListAdapter {

    /**
     * Decides the code-10 key: 0 shows a fingerprint with no key background, 1 shows a fingerprint
     * with the keypad background, and any other value shows a done icon.
     */
    private int mode = 1;
    private int padding;
    private int textColor;
    private int accentColor;

    public PasscodeAdapter(Context context, int itemLayoutId, boolean lightened) {
        super(context, itemLayoutId);
        // A lightened keypad uses the secondary text colour for digits and the activated-control
        // colour for icons, where the default uses the primary text colour for both.
        this.textColor = lightened
                ? ThemeUtils.getThemeColorWithAlpha(context, 205, R.attr.textColorSecondary)
                : ThemeUtils.getThemeColorWithAlpha(context, 205, R.attr.textColorPrimary);
        this.accentColor = ThemeUtils.getThemeColorWithAlpha(context, 205,
                lightened ? androidx.biometric.R.attr.colorControlActivated : R.attr.textColorPrimary);
    }

    /**
     * Always returns twelve keys in reading order for a 3-by-4 grid: 1 to 9, then code 10, 0, and
     * code 11. Codes 10 and 11 are action keys with no digit, and keys 1 and 0 carry no letters.
     */
    public static List<KeyInput> createKeys() {
        List<KeyInput> keys = new ArrayList<>();

        KeyInput key1 = new KeyInput();
        key1.setCode(1);
        keys.add(key1);

        KeyInput key2 = new KeyInput();
        key2.setCode(2);
        key2.setLetters("ABC");
        keys.add(key2);

        KeyInput key3 = new KeyInput();
        key3.setCode(3);
        key3.setLetters("DEF");
        keys.add(key3);

        KeyInput key4 = new KeyInput();
        key4.setCode(4);
        key4.setLetters("GHI");
        keys.add(key4);

        KeyInput key5 = new KeyInput();
        key5.setCode(5);
        key5.setLetters("JKL");
        keys.add(key5);

        KeyInput key6 = new KeyInput();
        key6.setCode(6);
        key6.setLetters("MNO");
        keys.add(key6);

        KeyInput key7 = new KeyInput();
        key7.setCode(7);
        key7.setLetters("PQRS");
        keys.add(key7);

        KeyInput key8 = new KeyInput();
        key8.setCode(8);
        key8.setLetters("TUV");
        keys.add(key8);

        KeyInput key9 = new KeyInput();
        key9.setCode(9);
        key9.setLetters("WXYZ");
        keys.add(key9);

        KeyInput key10 = new KeyInput();
        key10.setCode(10);
        keys.add(key10);

        KeyInput key11 = new KeyInput();
        key11.setCode(0);
        keys.add(key11);

        KeyInput key12 = new KeyInput();
        key12.setCode(11);
        keys.add(key12);

        return keys;
    }

    public void bindKey(ItemViewHolder itemViewHolder, int position, KeyInput key) {
        // Every key's icon is cleared first, so a recycled holder that showed an icon does not
        // keep it on a digit key.
        itemViewHolder.setCompoundDrawables(R.id.tv_code, null, null, null, null);
        // Code 10 is the action key. Mode 0 leaves the item background as it was, while the other
        // modes set the keypad selector.
        if (10 == key.getCode()) {
            if (0 == mode) {
                itemViewHolder.setCompoundDrawables(R.id.tv_code, DrawableHelper.createTintedIconDrawable(context,
                        R.drawable.ic_fingerprint, accentColor), null, null, null);
            } else if (1 == mode) {
                itemViewHolder.setCompoundDrawables(R.id.tv_code, DrawableHelper.createTintedIconDrawable(context,
                        R.drawable.ic_fingerprint, accentColor), null, null, null);
                itemViewHolder.setViewBackgroundResource(itemViewHolder.itemView, R.drawable.selector_passcode);
            } else {
                itemViewHolder.setCompoundDrawables(R.id.tv_code, DrawableHelper.createTintedIconDrawable(context,
                        R.drawable.ic_done, accentColor), null, null, null);
                itemViewHolder.setViewBackgroundResource(itemViewHolder.itemView, R.drawable.selector_passcode);
            }
            itemViewHolder.setGravity2(R.id.tv_code, Gravity.CENTER);
            // The text is emptied so only the centred icon shows.
            itemViewHolder.setText2(R.id.tv_code, "");
        } else if (11 == key.getCode()) {
            itemViewHolder.setCompoundDrawables(R.id.tv_code, DrawableHelper.createTintedIconDrawable(context,
                    R.drawable.ic_backspace, accentColor), null, null, null);
            itemViewHolder.setText2(R.id.tv_code, "");
            itemViewHolder.setGravity2(R.id.tv_code, Gravity.CENTER);
            itemViewHolder.setViewBackgroundResource(itemViewHolder.itemView, R.drawable.selector_passcode);
        } else {
            itemViewHolder.setTextColor2(R.id.tv_code, textColor);
            itemViewHolder.setText2(R.id.tv_code, String.valueOf(key.getCode()));
            // Letters are styled at alpha 200 of the digit colour. Keys with letters get them on a
            // second line, so key 7 shows "7" above "PQRS", while keys 1 and 0 show only the
            // digit.
            if (!TextUtils.isEmpty(key.getLetters(ThemeUtils.withAlpha(200, textColor)))) {
                itemViewHolder.appendString(R.id.tv_code, StringUtil.lineSeparator);
                itemViewHolder.appendText(R.id.tv_code, key.getLetters(ThemeUtils.withAlpha(200, textColor)));
            }
            itemViewHolder.setViewBackgroundResource(itemViewHolder.itemView, R.drawable.selector_passcode);
        }
        // The same padding on all four sides applies to every key type. It is 0 until setPadding
        // is called.
        itemViewHolder.setPadding(itemViewHolder.itemView, padding, padding, padding, padding);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    @Override
    public void bindItem(ItemViewHolder itemViewHolder, int position, Object obj) {
        bindKey(itemViewHolder, position, (KeyInput) obj);
    }
}
