/*
 * Builds the toolbar keys for the editor's extended keyboard and its Markdown sub-keyboard, and
 * stores the user's arrangement. The two load methods start from built-in default lists, overlay
 * order and enabled flags read as JSON from preferences, then sort by order. saveKeyOrder writes
 * that JSON after renumbering keys by list position, and resetKeys empties it so the next load
 * returns the defaults. The header key list is fixed and never read from preferences.
 */
package com.telvira.android.edit.keyboard;

import android.content.Context;
import android.text.TextUtils;

import app.log.AppLog;
import app.settings.AppSettings;
import com.telvira.android.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import app.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keyboard keys.
 */
public abstract class KeyboardKeys {

    /**
     * Fourteen default keys with orders 1 to 14 in list order; the last two are created with
     * enabled set to false.
     */
    private static List getDefaultKeys(Context context) {
        List keys = new ArrayList();
        keys.add(KeyboardKey.create(R.id.key_markdown_keys, context.getString(R.string.key_markdown_keys), R.drawable.ic_markdown_keys, 1));
        keys.add(KeyboardKey.create(R.id.key_tags, context.getString(R.string.key_tags), R.drawable.ic_tag, 2));
        keys.add(KeyboardKey.create(R.id.key_attach, context.getString(R.string.key_attach_files), R.drawable.ic_attach, 3));
        keys.add(KeyboardKey.create(R.id.key_date, context.getString(R.string.key_date), R.drawable.ic_time, 4));
        keys.add(KeyboardKey.create(R.id.key_undo, context.getString(R.string.key_undo), R.drawable.ic_undo, 5));
        keys.add(KeyboardKey.create(R.id.key_redo, context.getString(R.string.key_redo), R.drawable.ic_redo, 6));
        keys.add(KeyboardKey.create(R.id.key_indent, context.getString(R.string.key_indent), R.drawable.ic_text_indent, 7));
        keys.add(KeyboardKey.create(R.id.key_outdent, context.getString(R.string.key_outdent), R.drawable.ic_text_outdent, 8));
        keys.add(KeyboardKey.create(R.id.key_move_left, context.getString(R.string.key_move_left), R.drawable.ic_move_left, 9));
        keys.add(KeyboardKey.create(R.id.key_move_right, context.getString(R.string.key_move_right), R.drawable.ic_move_right, 10));
        keys.add(KeyboardKey.create(R.id.key_shift_up, context.getString(R.string.key_shift_up), R.drawable.ic_shift_up, 11));
        keys.add(KeyboardKey.create(R.id.key_shift_down, context.getString(R.string.key_shift_down), R.drawable.ic_shift_down, 12));
        keys.add(KeyboardKey.createWithEnabled(R.id.key_note_link, context.getString(R.string.key_note_link), R.drawable.ic_note_link, 13, false));
        keys.add(KeyboardKey.createWithEnabled(R.id.key_clear_formats, context.getString(R.string.key_clear_formats), R.drawable.ic_clear, 14, false));
        return keys;
    }

    /**
     * Thirteen Markdown defaults with orders 1 to 13, rebuilt on every call before saved settings
     * are laid over them.
     */
    private static List getDefaultMarkdownKeys(Context context) {
        List keys = new ArrayList();
        keys.add(KeyboardKey.create(R.id.key_header, context.getString(R.string.key_header), R.drawable.ic_header, 1));
        keys.add(KeyboardKey.create(R.id.key_link, context.getString(R.string.key_link), R.drawable.ic_web_link, 2));
        keys.add(KeyboardKey.create(R.id.key_list, context.getString(R.string.key_list), R.drawable.ic_list, 3));
        keys.add(KeyboardKey.create(R.id.key_numbered_list, context.getString(R.string.key_numbered_list), R.drawable.ic_numbered_list, 4));
        keys.add(KeyboardKey.create(R.id.key_checklist, context.getString(R.string.key_checklist), R.drawable.ic_checklist_checked, 5));
        keys.add(KeyboardKey.create(R.id.key_block_quote, context.getString(R.string.key_block_quote), R.drawable.ic_block_quote, 6));
        keys.add(KeyboardKey.create(R.id.key_inline_code, context.getString(R.string.key_inline_code), R.drawable.ic_inline_code, 7));
        keys.add(KeyboardKey.create(R.id.key_code_block, context.getString(R.string.key_code_block), R.drawable.ic_code_block, 8));
        keys.add(KeyboardKey.create(R.id.key_horizontal_rule, context.getString(R.string.key_horizontal_rule), R.drawable.ic_horizontal_rule, 9));
        keys.add(KeyboardKey.create(R.id.key_bold, context.getString(R.string.key_bold), R.drawable.ic_bold, 10));
        keys.add(KeyboardKey.create(R.id.key_italic, context.getString(R.string.key_italic), R.drawable.ic_italic, 11));
        keys.add(KeyboardKey.create(R.id.key_underline, context.getString(R.string.key_underline), R.drawable.ic_underline, 12));
        keys.add(KeyboardKey.create(R.id.key_strikethrough, context.getString(R.string.key_strikethrough), R.drawable.ic_strikethrough, 13));
        return keys;
    }

    /**
     * 加载扩展键盘按键
     *
     * @param context context
     * @return keys
     */
    public static List<KeyboardKey> loadExtendedKeys(Context context) {
        // With no saved JSON these defaults are returned as built, already in ascending order.
        List keys = getDefaultKeys(context);

        // A null or empty stored value skips both the merge and the sort.
        String keysJson = PreferenceUtils.getString("key_extended_keys");
        if (!TextUtils.isEmpty(keysJson)) {
            Gson gson = new Gson();
            Map<Integer, KeyboardKey> keyMap = new HashMap<Integer, KeyboardKey>();
            try {
                // Saved entries are indexed by key id; on a duplicate id the later entry wins, and
                // saved ids with no matching default are dropped.
                List<KeyboardKey> customKeys = gson.fromJson(keysJson, new TypeToken<List<KeyboardKey>>() {
                }.getType());

                for (KeyboardKey customKey : customKeys) {
                    keyMap.put(customKey.getKeyId(), customKey);
                }

                // Only order and enabled come from the saved entry, while title and icon stay as
                // the defaults set them. A default missing from the saved list keeps its built-in
                // order, so after saving 13 keys as orders 0 to 12, a key with default order 14
                // sorts last.
                for (KeyboardKey key : (List<KeyboardKey>) keys) {
                    if (keyMap.containsKey(key.getKeyId())) {
                        KeyboardKey customKey = keyMap.get(key.getKeyId());
                        key.setOrder(customKey.getOrder());
                        key.setEnabled(customKey.isEnabled());
                    }
                }
            } catch (Exception e) {
                // A malformed stored value or a failing merge is logged; keys not yet merged keep
                // their default settings, and the sort below still runs.
                AppLog.logException(e);
            }

            // Collections.sort is stable, so keys with equal order keep their default list order.
            Collections.sort(keys, new Comparator<KeyboardKey>() {

                // Compares with relational operators instead of subtraction, so extreme int orders
                // cannot overflow into a wrong sign.
                public int compareOrder(KeyboardKey left, KeyboardKey right) {
                    if (left.getOrder() == right.getOrder()) {
                        return 0;
                    } else if (left.getOrder() > right.getOrder()) {
                        return 1;
                    } else {
                        return -1;
                    }
                }

                @Override
                public int compare(KeyboardKey left, KeyboardKey right) {
                    return compareOrder(left, right);
                }

            });

        }

        return keys;
    }

    /**
     * 加载扩展Markdown键盘按键
     *
     * @param context context
     * @return keys
     */
    public static List<KeyboardKey> loadExtendedMarkdownKeys(Context context) {
        // Same merge as loadExtendedKeys, applied to the Markdown defaults and reading
        // key_extended_markdown_keys.
        List keys = getDefaultMarkdownKeys(context);

        String keysJson = PreferenceUtils.getString("key_extended_markdown_keys");
        if (!TextUtils.isEmpty(keysJson)) {
            Gson gson = new Gson();
            try {
                Map<Integer, KeyboardKey> keyMap = new HashMap<Integer, KeyboardKey>();
                List<KeyboardKey> customKeys = gson.fromJson(keysJson, new TypeToken<List<KeyboardKey>>() {
                }.getType());

                for (KeyboardKey customKey : customKeys) {
                    keyMap.put(customKey.getKeyId(), customKey);
                }

                for (KeyboardKey key : (List<KeyboardKey>) keys) {
                    if (keyMap.containsKey(key.getKeyId())) {
                        KeyboardKey customKey = keyMap.get(key.getKeyId());
                        key.setOrder(customKey.getOrder());
                        key.setEnabled(customKey.isEnabled());
                    }
                }

                // Here the sort sits inside the try, so a failure during parsing or merging
                // returns the keys unsorted, in whatever partly merged state they reached.
                Collections.sort(keys, new Comparator<KeyboardKey>() {

                    public int compareOrder(KeyboardKey left, KeyboardKey right) {
                        if (left.getOrder() == right.getOrder()) {
                            return 0;
                        } else if (left.getOrder() > right.getOrder()) {
                            return 1;
                        } else {
                            return -1;
                        }
                    }

                    @Override
                    public int compare(KeyboardKey left, KeyboardKey right) {
                        return compareOrder(left, right);
                    }

                });
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        return keys;
    }

    /**
     * Fixed list for the header keyboard, built on each call and never merged with saved
     * preferences; its orders already ascend through the list, so it is not sorted.
     */
    public static List getHeaderKeys(Context context) {
        List keys = new ArrayList();
        keys.add(KeyboardKey.create(R.id.key_header_1, context.getString(R.string.key_header_1), R.drawable.ic_header1, 1));
        keys.add(KeyboardKey.create(R.id.key_header_2, context.getString(R.string.key_header_2), R.drawable.ic_header2, 2));
        keys.add(KeyboardKey.create(R.id.key_header_3, context.getString(R.string.key_header_3), R.drawable.ic_header3, 3));
        keys.add(KeyboardKey.create(R.id.key_list, context.getString(R.string.key_list), R.drawable.ic_list, 4));
        keys.add(KeyboardKey.create(R.id.key_numbered_list, context.getString(R.string.key_numbered_list), R.drawable.ic_numbered_list, 5));
        keys.add(KeyboardKey.create(R.id.key_checklist, context.getString(R.string.key_checklist), R.drawable.ic_checklist_checked, 6));
        keys.add(KeyboardKey.create(R.id.key_block_quote, context.getString(R.string.key_block_quote), R.drawable.ic_block_quote, 7));
        keys.add(KeyboardKey.create(R.id.key_code_block, context.getString(R.string.key_code_block), R.drawable.ic_code_block, 9));
        keys.add(KeyboardKey.create(R.id.key_horizontal_rule, context.getString(R.string.key_horizontal_rule), R.drawable.ic_horizontal_rule, 10));
        keys.add(KeyboardKey.create(R.id.key_undo, context.getString(R.string.key_undo), R.drawable.ic_undo, 11));
        keys.add(KeyboardKey.create(R.id.key_redo, context.getString(R.string.key_redo), R.drawable.ic_redo, 12));
        keys.add(KeyboardKey.create(R.id.key_shift_up, context.getString(R.string.key_shift_up), R.drawable.ic_shift_up, 13));
        keys.add(KeyboardKey.create(R.id.key_shift_down, context.getString(R.string.key_shift_down), R.drawable.ic_shift_down, 14));
        return keys;
    }

    /**
     * Sets the keyboard height back to the minimum touch size and stores empty key JSON, which
     * both load methods treat as no customisation.
     */
    public static void resetKeys(Context context) {
        PreferenceUtils.putInt("key_extended_keyboard_height", AppSettings.getMinimumTouchSize(context));

        PreferenceUtils.putString("key_extended_keys", "");
        PreferenceUtils.putString("key_extended_markdown_keys", "");
    }

    /**
     * type is the preference name to write, the same names the load methods read; every element of
     * keys must be a KeyboardKey or the cast throws ClassCastException.
     */
    public static void saveKeyOrder(String type, List keys) {
        // Renumbers each key to its zero-based list index, changing the caller's objects: [redo,
        // undo] gets orders 0 and 1, so a later load sorts redo first.
        for (int i = 0; i < keys.size(); i++) {
            KeyboardKey key = (KeyboardKey) keys.get(i);
            key.setOrder(i);
        }

        Gson gson = new Gson();
        try {
            // A serialization failure is logged, and nothing new is stored.
            String keysJson = gson.toJsonTree(keys).toString();
            PreferenceUtils.putString(type, keysJson);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

}
