/*
 * Builds and drives a horizontal row of formatting keys above the soft keyboard for one editor.
 * initViews finds the container's views, hooks the editor's text and selection listeners and calls
 * buildButtons, which creates one image view per enabled key in two sets: markdown keys, tagged
 * and hidden, then the regular keys. Every key tap goes through onClick to handleButtonClick,
 * which dispatches on the view id either to MarkdownInserter, when markdown mode is cached, or to
 * the inherited span-based operations. Style keys keep their on/off state in the KeyboardKey
 * active flag, which is set on taps and from selection changes through updateStyleStates, and
 * shown through the tint applied in updateKeyState.
 */
package com.telvira.android.edit.keyboard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuCompat;

import com.telvira.android.R;
import com.telvira.android.activity.EditorActivity;
import com.telvira.android.view.ExtendedEditText;
import com.telvira.android.view.RichEditText;

import app.util2.EmptyUtils;
import com.telvira.android.view.ViewBackgrounds;
import app.log.AppLog;
import app.settings.AppSettings;
import app.editor.SpanUtils;
import app.text.span.Paragraph;
import app.notes.text.ThemeUtils;
import app.util.DeviceUtils;
import app.util.DrawableHelper;
import app.util.KeyboardUtils;
import editor.span.RelativeSizeWatcher;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class KeyboardToolbar extends KeyboardManager {


    private EditorActivity activity;
    private View container;
    private ImageView actionView;
    private LinearLayout keypadLayout;
    private HorizontalScrollView scrollView;
    private ExtendedEditText editor;
    private View separator;

    /**
     * Tint for inactive keys, picked in buildButtons from the high-contrast setting; active style
     * keys use accentColor instead.
     */
    private int iconColor;
    private int accentColor;
    /**
     * Flipped by each action-key tap; it is true while the markdown set is showing, since the
     * first tap moves it from false to true and shows that set.
     */
    private boolean keypadHidden;
    /**
     * Cached always-show setting; decides visibility in hide and onInit, and together with
     * keyboardVisible in onShow.
     */
    private boolean keypadVisible;
    /**
     * Cached markdown-mode setting: it chooses syntax insertion over span styling for each key,
     * and turns off selection-driven key states.
     */
    private boolean markdownMode;
    /**
     * False until the first refresh, so the slide-in animation plays only once.
     */
    private boolean expanded;
    /**
     * Horizontal scroll offset saved per key set under "key" and "markdown", so switching sets
     * returns each one to where it was; cleared by onReset.
     */
    private Map scrollPositions = new HashMap();
    /**
     * Last value passed to setKeyboardVisible; only onShow reads it.
     */
    private boolean keyboardVisible;

    /**
     * Any failure in initViews is logged rather than thrown, so construction returns even when
     * setup stops part way.
     */
    public KeyboardToolbar(EditorActivity editorActivity, View view, ExtendedEditText editText) {
        activity = editorActivity;
        container = view;
        editor = editText;
        try {
            initViews(activity);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Recreates every key view from the current settings. It is called from initViews and again on
     * each onShow, so it first empties keypadLayout. Keys are 1.5 times as wide as the configured
     * height: a height of 40 px gives round(60.0) = 60 px. The separator gets height/3*2 with
     * integer division, so 40/3*2 = 26 px. Each view is registered with the inherited registerView
     * and registerAction under its key id, which is how hasAction, getAction and getView find it
     * later.
     */
    private void buildButtons(Context context) {
        ((ViewGroup.MarginLayoutParams) container.getLayoutParams()).height = ViewGroup.LayoutParams.WRAP_CONTENT;
        container.setBackgroundColor(ThemeUtils.getThemeColorWithAlpha(context, 255, R.attr.colorSurface));

        if (AppSettings.isExtendedKeyHighContrastEnabled()) {
            iconColor = ThemeUtils.getThemeValue(context, R.attr.textColorSecondary);
        } else {
            iconColor = ThemeUtils.getThemeValue(context, R.attr.textColorTertiary);
        }

        boolean isKeyBackgroundEnabled = AppSettings.isExtendedKeyBackgroundEnabled();
        // Each key gets this margin on its sides and three times it above and below, e.g. 2 dp
        // horizontally and 6 dp vertically.
        int margin = ThemeUtils.getDimenPixelSize(R.dimen.dp_2);
        int padding = ThemeUtils.getDimenPixelSize(R.dimen.dp_4);
        int height = AppSettings.getExtendedKeyboardHeight(context);
        int width = (int) Math.round(height * 1.5);
        actionView.setPaddingRelative(padding, padding, padding, padding);
        ((ViewGroup.MarginLayoutParams) actionView.getLayoutParams()).width = width;
        ((ViewGroup.MarginLayoutParams) actionView.getLayoutParams()).height = height;
        ((ViewGroup.MarginLayoutParams) separator.getLayoutParams()).height = height / 3 * 2;

        if (keypadLayout.getChildCount() > 0) {
            keypadLayout.removeAllViews();
        }

        // The keypad wraps its content height, so it follows the configured key height set on each
        // child.
        ViewGroup.MarginLayoutParams keypadParams = (ViewGroup.MarginLayoutParams) keypadLayout.getLayoutParams();
        keypadParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        keypadLayout.setLayoutParams(keypadParams);

        // Markdown keys are tagged and start hidden; they are swapped in by the action key
        for (KeyboardKey key : KeyboardKeys.loadExtendedMarkdownKeys(context)) {

            // Disabled keys get no view and no registered action, so later hasAction checks for
            // their ids return false and their branches do nothing.
            if (!key.isEnabled()) {
                continue;
            }

            // A failure on one key is logged and the loop continues, so the remaining keys are
            // still added.
            try {
                AppCompatImageView imageView = new AppCompatImageView(context);
                imageView.setPaddingRelative(padding, padding, padding, padding);
                imageView.setId(key.getKeyId());
                imageView.setImageDrawable(DrawableHelper.createTintedDrawable(context, key.getIconRes(), iconColor, ThemeUtils.getDimenPixelSize(R.dimen.dp_24)));
                // This String tag is what setKeypadVisibility uses to tell this set from the
                // regular keys; any String tag would count.
                imageView.setTag("markdown");
                imageView.setTooltipText(key.getTooltip());
                imageView.setVisibility(View.GONE);
                // Every key tap lands in this toolbar's onClick.
                imageView.setOnClickListener(this);
                if (isKeyBackgroundEnabled) {
                    imageView.setBackground(ViewBackgrounds.createThemedRippleDrawable(context, 255, true));
                    imageView.setElevation(ThemeUtils.getDimenPixelSize(R.dimen.dp_0));
                } else {
                    imageView.setBackgroundResource(R.drawable.selector_button_with_radius);
                    imageView.setElevation(ThemeUtils.getDimenPixelSize(R.dimen.dp_0));
                }
                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(width, height);
                params.setMargins(margin, Math.round(margin * 3), margin, Math.round(margin * 3));
                keypadLayout.addView(imageView, params);
                registerView(key.getKeyId(), imageView);
                registerAction(key.getKeyId(), key);
            } catch (Exception e) {
                AppLog.logException(e);
            }

        }

        // Regular keys are added after the markdown keys; they carry no tag and start visible.
        for (KeyboardKey key : KeyboardKeys.loadExtendedKeys(context)) {
            if (!key.isEnabled()) {
                continue;
            }

            try {
                AppCompatImageView imageView = new AppCompatImageView(context);
                imageView.setId(key.getKeyId());
                imageView.setImageDrawable(DrawableHelper.createTintedDrawable(context, key.getIconRes(), iconColor, ThemeUtils.getDimenPixelSize(R.dimen.dp_24)));
                imageView.setPaddingRelative(padding, padding, padding, padding);
                imageView.setTooltipText(key.getTooltip());
                imageView.setOnClickListener(this);
                if (isKeyBackgroundEnabled) {
                    imageView.setBackground(ViewBackgrounds.createThemedRippleDrawable(context, 255, true));
                    imageView.setElevation(ThemeUtils.getDimenPixelSize(R.dimen.dp_0));
                } else {
                    imageView.setBackgroundResource(R.drawable.selector_button_with_radius);
                    imageView.setElevation(ThemeUtils.getDimenPixelSize(R.dimen.dp_0));
                }
                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(width, height);
                params.setMargins(margin, Math.round(margin * 3), margin, Math.round(margin * 3));
                keypadLayout.addView(imageView, params);
                registerView(key.getKeyId(), imageView);
                registerAction(key.getKeyId(), key);
            } catch (Exception e) {
                AppLog.logException(e);
            }

        }

    }


    /**
     * Dispatches a key tap by view id. Taps are ignored while the editor is not focusable, or not
     * focusable in touch mode.
     */
    private void handleButtonClick(View view) {
        if (!editor.isFocusable() || !editor.isFocusableInTouchMode()) {
            return;
        }

        int id = view.getId();

        // Both the action view and the markdown-keys key swap the visible key set. The swap
        // happens at the start of a 300 ms fade from half to full alpha, so the new set fades in.
        if (R.id.key_markdown_keys == id || R.id.iv_action == id) {
            ObjectAnimator alpha = ObjectAnimator.ofFloat(keypadLayout, View.ALPHA, 0.5f, 1.0f);
            alpha.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (keypadHidden) {
                        keypadHidden = false;
                        setKeypadVisibility(View.GONE);
                    } else {
                        keypadHidden = true;
                        setKeypadVisibility(View.VISIBLE);
                    }
                }
            });
            alpha.setDuration(300).start();
        }
        else if (R.id.key_tags == id) {
            // With a text selection, its words become tags; with a collapsed cursor, the tags
            // dialog opens instead.
            int selectionStart = editor.getSelectionStart();
            int selectionEnd = editor.getSelectionEnd();

            if (selectionStart < selectionEnd) {

                CharSequence selectedText = editor.getEditableText().subSequence(selectionStart, selectionEnd);

                // Selections of 512 characters or more are ignored with no feedback.
                if (selectedText.length() < 512) {

                    // Splits on runs of whitespace or on any single punctuation mark; adjacent
                    // delimiters yield empty strings, which are dropped. Capitalizing and
                    // collecting into a set merges repeats: "red, Red blue" gives {Red, Blue}, two
                    // words, so the picker opens.
                    Pattern pattern = Pattern.compile("\\s+|\\p{P}", Pattern.CASE_INSENSITIVE);
                    Set words = new HashSet();

                    for (String w : pattern.split(selectedText)) {
                        if (!TextUtils.isEmpty(w)) {
                            words.add(StringUtils.capitalize(w));
                        }
                    }

                    // The selection collapses to its start before any tagging happens.
                    editor.setSelection(selectionStart);

                    switch (words.size()) {
                        case 0:
                            break;
                        case 1:
                            // A single word is added as a tag at once, with a haptic click.
                            activity.addTag((CharSequence) words.iterator().next());
                            DeviceUtils.performHapticFeedback(DeviceUtils.HAPTIC_CLICK);
                            break;
                        default:
                            // For several words, the keyboard is hidden first and the picker is
                            // posted 100 ms later on the container.
                            KeyboardUtils.hideKeyboard(editor);

                            container.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    activity.showTagPicker(words);
                                }
                            }, 100);
                            break;
                    }

                }

            } else {

                KeyboardUtils.hideKeyboard(editor);

                container.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.showTagsDialog();
                    }
                }, 100);
            }

        }
        else if (R.id.key_attach == id) {
            activity.selectAttachments(view);
        }
        else if (R.id.key_date == id) {
            // Character-style watching is switched off before the date goes in; within this class,
            // only setInputEnabled and onShow change it again.
            editor.setCharacterStyleWatchable(false);
            activity.insertDateTime(view);
        }
        else if (R.id.key_undo == id) {
            undo(editor);
        }
        else if (R.id.key_redo == id) {
            redo(editor);
        }
        else if (R.id.key_indent == id) {
            // The four indent-type keys share the inherited indent method and differ only in the
            // mode code they pass: 2, 0, 1 and 3.
            indent(editor, 2);
        }
        else if (R.id.key_outdent == id) {
            indent(editor, 0);
        }
        else if (R.id.key_move_left == id) {
            moveCursorLeft(editor);
        }
        else if (R.id.key_move_right == id) {
            moveCursorRight(editor);
        }
        else if (R.id.key_shift_up == id) {
            indent(editor, 1);
        }
        else if (R.id.key_shift_down == id) {
            indent(editor, 3);
        }
        else if (R.id.key_clear_formats == id) {
            // Character styles are removed across the whole paragraph around the selection start,
            // not just the selection, after the relative-size watcher is disabled. An invalid
            // paragraph leaves the text as it is.
            Editable editable = editor.getEditableText();
            RelativeSizeWatcher watcher = editor.getRelativeSizeWatcher();
            watcher.setEnabled(false);
            Paragraph paragraph = Paragraph.computeParagraph(editable, editor.getSelectionStart());

            if (!paragraph.isInvalid()) {
                SpanUtils.removeCharacterStyles(editable, paragraph.getStart(), paragraph.getEnd());
            }

        }
        else if (R.id.key_header == id) {
            showHeaderMenu(view);
        }
        else if (R.id.key_link == id) {
            activity.createWebLink(view);
        }
        else if (R.id.key_note_link == id) {
            activity.createNoteLink(view);
        }
        else if (R.id.key_list == id) {

            // The list, quote, code and rule keys all follow one pattern: markdown mode inserts
            // syntax through MarkdownInserter, and otherwise the inherited span-based method runs.
            if (markdownMode) {
                MarkdownInserter.toggleBulletList(editor);
            } else {
                toggleList(editor);
            }

        }
        else if (R.id.key_numbered_list == id) {

            if (markdownMode) {
                MarkdownInserter.toggleNumberedList(editor);
            } else {
                toggleNumberedList(editor);
            }

        }
        else if (R.id.key_checklist == id) {

            if (markdownMode) {
                MarkdownInserter.toggleCheckbox(editor, false);
            } else {
                toggleChecklist(editor);
            }

        }
        else if (R.id.key_block_quote == id) {

            if (markdownMode) {
                MarkdownInserter.toggleBlockQuote(editor);
            } else {
                toggleQuote(editor);
            }

        }
        else if (R.id.key_inline_code == id) {

            if (markdownMode) {
                MarkdownInserter.toggleInlineCode(editor);
            } else {
                toggleInlineCode(editor);
            }

        }
        else if (R.id.key_code_block == id) {

            if (markdownMode) {
                MarkdownInserter.toggleCodeBlock(editor);
            } else {
                toggleCodeBlock(editor);
            }

        }
        else if (R.id.key_horizontal_rule == id) {

            if (markdownMode) {
                MarkdownInserter.insertHorizontalRule(editor);
            } else {
                insertHorizontalRule(editor);
            }

        }
        else if (R.id.key_bold == id) {

            // In markdown mode the syntax is toggled and the key state is left alone. Otherwise
            // the key's active flag is inverted, its icon re-tinted and the bold watcher given the
            // new state, so the key and the typed style stay in step. If the bold key was never
            // registered, the hasAction check skips all of this.
            if (markdownMode) {
                MarkdownInserter.toggleBold(editor);
                return;
            }

            if (hasAction(R.id.key_bold)) {
                KeyboardKey key = getAction(R.id.key_bold);
                boolean selected = key.isActive();
                updateKeyState(key, R.drawable.ic_bold, !selected);
                editor.getBoldWatcher().setStyle(editor, !selected);
            }

        }
        else if (R.id.key_italic == id) {

            // Same toggle as bold, through the italic watcher.
            if (markdownMode) {
                MarkdownInserter.toggleItalic(editor);
                return;
            }

            if (hasAction(R.id.key_italic)) {
                KeyboardKey key = getAction(R.id.key_italic);
                boolean selected = key.isActive();
                updateKeyState(key, R.drawable.ic_italic, !selected);
                editor.getItalicWatcher().setStyle(editor, !selected);
            }

        }
        else if (R.id.key_underline == id) {

            // Same toggle as bold, through the underline watcher's setUnderline.
            if (markdownMode) {
                MarkdownInserter.toggleUnderline(editor);
                return;
            }

            if (hasAction(R.id.key_underline)) {
                KeyboardKey key = getAction(R.id.key_underline);
                boolean selected = key.isActive();
                updateKeyState(key, R.drawable.ic_underline, !selected);
                editor.getUnderlineWatcher().setUnderline(editor, !selected);
            }

        }
        else if (R.id.key_strikethrough == id) {

            // Same toggle as bold, through the strikethrough watcher's setStrikethrough.
            if (markdownMode) {
                MarkdownInserter.toggleStrikethrough(editor);
                return;
            }

            if (hasAction(R.id.key_strikethrough)) {
                KeyboardKey key = getAction(R.id.key_strikethrough);
                boolean selected = key.isActive();
                updateKeyState(key, R.drawable.ic_strikethrough, !selected);
                editor.getStrikethroughWatcher().setStrikethrough(editor, !selected);
            }

        }
    }


    /**
     * Shows a popup of heading levels above the header key. The markdown check inside reads the
     * setting at click time, not the cached markdownMode field.
     */
    private void showHeaderMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(ThemeUtils.wrapContext(activity, R.style.PopupMenuStyle), view, Gravity.TOP);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Every item has id 0, so the chosen action is found by comparing titles.
                Editable editable = editor.getEditableText();
                Paragraph paragraph = Paragraph.computeParagraph(editable, editor.getSelectionStart());
                RelativeSizeWatcher watcher = editor.getRelativeSizeWatcher();

                if (TextUtils.equals(item.getTitle(), "H1")) {

                    if (AppSettings.isMarkdownModeEnabled()) {
                        MarkdownInserter.setHeading(editor, 1);
                    } else {
                        applyHeading1(editor);
                    }

                }
                else if (TextUtils.equals(item.getTitle(), "H2")) {

                    if (AppSettings.isMarkdownModeEnabled()) {
                        MarkdownInserter.setHeading(editor, 2);
                    } else {
                        applyHeading2(editor);
                    }

                }
                else if (TextUtils.equals(item.getTitle(), "H3")) {

                    if (AppSettings.isMarkdownModeEnabled()) {
                        MarkdownInserter.setHeading(editor, 3);
                    } else {
                        applyHeading3(editor);
                    }

                }
                else if (TextUtils.equals(item.getTitle(), activity.getString(R.string.body)) && !AppSettings.isMarkdownModeEnabled()) {

                    // Body only acts outside markdown mode: it disables the relative-size watcher
                    // and removes spans across the selection's paragraph.
                    watcher.setEnabled(false);

                    if (!paragraph.isInvalid()) {
                        SpanUtils.removeSpans(editable, paragraph.getStart(), paragraph.getEnd());
                    }

                }

                // Any choice, even one that matched nothing, ends with a layout reset, and the
                // click is consumed.
                editor.resetLayout();

                return true;
            }
        });
        // H1 to H3 sit in group 0 and Body in group 1, so the divider falls between the headings
        // and Body.
        Menu menu = popupMenu.getMenu();
        menu.add(0, 0, 0, "H1");
        menu.add(0, 0, 1, "H2");
        menu.add(0, 0, 2, "H3");
        menu.add(1, 0, 3, activity.getString(R.string.body));
        MenuCompat.setGroupDividerEnabled(menu, true);
        popupMenu.show();
    }


    /**
     * The view fields must be looked up before buildButtons, which sizes actionView and the
     * separator and fills keypadLayout.
     */
    private void initViews(Context context) {
        keypadVisible = AppSettings.isExtendedKeyboardAlwaysShowEnabled();
        markdownMode = AppSettings.isMarkdownModeEnabled();
        accentColor = ThemeUtils.getThemeValue(context, R.attr.colorAccent);
        // The row starts visible only when always-show is on; onShow also shows it while the
        // keyboard is up.
        container.setVisibility(keypadVisible ? View.VISIBLE : View.GONE);
        actionView = container.findViewById(R.id.iv_action);
        actionView.setOnClickListener(this);
        separator = container.findViewById(R.id.separator);
        scrollView = container.findViewById(R.id.horizontal_scroll_view);
        keypadLayout = container.findViewById(R.id.layout_keypad);
        // The inherited history watcher is registered before this toolbar's own text watcher. The
        // selection listener keeps the style keys matched to whatever text is selected.
        editor.addTextChangedListener(getHistory());
        editor.addTextChangedListener(this);
        editor.addSelectionListener(new RichEditText.OnTextChangeListener() {
            @Override
            public void onTextChanged(ExtendedEditText ed, int selStart, int selEnd) {
                try {
                    updateStyleStates(selStart, selEnd);
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        });
        buildButtons(context);
    }

    // Shows the markdown keys (tagged) and hides the others, or the reverse, keeping each set's scroll position
    private void setKeypadVisibility(int visibility) {

        // The offset of the set being left is saved under that set's name: "key" when the markdown
        // set is about to show, "markdown" when it is about to hide.
        if (visibility == View.VISIBLE) {
            scrollPositions.put("key", scrollView.getScrollX());
        } else {
            scrollPositions.put("markdown", scrollView.getScrollX());
        }

        separator.setVisibility(visibility);
        actionView.setVisibility(visibility);

        for (int i = 0; i < keypadLayout.getChildCount(); i++) {

            View child = keypadLayout.getChildAt(i);

            // Tagged children take the requested visibility and untagged ones take the opposite,
            // so the two sets swap.
            if (child.getTag() instanceof String) {
                child.setVisibility(visibility);
            } else {

                if (visibility == View.VISIBLE) {
                    child.setVisibility(View.GONE);
                } else {
                    child.setVisibility(View.VISIBLE);
                }

            }

        }

        // The saved offset of the set now showing is restored on the next animation frame. A set
        // with no saved offset keeps the current scroll. For example, if the regular keys were
        // left at 300 px, showing the markdown set stores 300 under "key" and restores "markdown"
        // only if it exists.
        scrollView.postOnAnimation(new Runnable() {
            @Override
            public void run() {

                if (visibility == View.VISIBLE) {

                    if (scrollPositions.containsKey("markdown")) {
                        int x = (int) scrollPositions.get("markdown");
                        scrollView.setScrollX(x);
                    }

                } else {

                    if (scrollPositions.containsKey("key")) {
                        int x = (int) scrollPositions.get("key");
                        scrollView.setScrollX(x);
                    }

                }

            }
        });

    }


    /**
     * Re-reads both settings and rebuilds the whole row, so settings changed since the last build
     * take effect here. In markdown mode, character-style watching is turned off. The row shows if
     * always-show is on or the last setKeyboardVisible call reported the keyboard up.
     */
    @Override
    public void onShow() {
        markdownMode = AppSettings.isMarkdownModeEnabled();

        if (markdownMode) {
            editor.setCharacterStyleWatchable(false);
        }

        keypadVisible = AppSettings.isExtendedKeyboardAlwaysShowEnabled();
        container.setVisibility(keypadVisible || keyboardVisible ? View.VISIBLE : View.GONE);
        buildButtons(activity);
    }

    /**
     * The row stays while the soft keyboard is up; without it, only when set to always show.
     */
    public void setKeyboardVisible(boolean visible) {
        // Only stored: the container's visibility changes on the next onShow or hide.
        keyboardVisible = visible;
    }

    /**
     * Hides the row unless always-show is on; keyboardVisible is neither read nor reset here.
     */
    public void hide() {
        container.setVisibility(keypadVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets every registered style key to the same state as character-style watching, so false
     * un-highlights all four; unregistered keys are skipped.
     */
    @Override
    public void setInputEnabled(boolean enabled) {
        editor.setCharacterStyleWatchable(enabled);

        if (hasAction(R.id.key_bold)) {
            updateKeyState(getAction(R.id.key_bold), R.drawable.ic_bold, enabled);
        }

        if (hasAction(R.id.key_italic)) {
            updateKeyState(getAction(R.id.key_italic), R.drawable.ic_italic, enabled);
        }

        if (hasAction(R.id.key_underline)) {
            updateKeyState(getAction(R.id.key_underline), R.drawable.ic_underline, enabled);
        }

        if (hasAction(R.id.key_strikethrough)) {
            updateKeyState(getAction(R.id.key_strikethrough), R.drawable.ic_strikethrough, enabled);
        }

    }

    /**
     * The first call slides the keypad in by animating its start margin from 200 px to 0 over 300
     * ms, showing the container when the animation starts. Later calls only make the container
     * visible.
     */
    @Override
    public void refresh() {

        if (expanded) {
            container.setVisibility(View.VISIBLE);
        } else {
            expanded = true;

            ValueAnimator animator = ValueAnimator.ofInt(200, 0).setDuration(300);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) keypadLayout.getLayoutParams();
                    params.setMarginStart((int) animation.getAnimatedValue());
                    keypadLayout.setLayoutParams(params);
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) keypadLayout.getLayoutParams();
                    params.setMarginStart(200);
                    container.setVisibility(View.VISIBLE);
                }
            });
            animator.start();
        }

    }

    /**
     * Reads the styling under a non-empty selection and shows it on the four style keys. Markdown
     * mode skips this entirely.
     */
    public void updateStyleStates(int selStart, int selEnd) {

        if (markdownMode) {
            return;
        }

        // A collapsed cursor (selEnd <= selStart) leaves the keys unchanged, so a style key
        // toggled before typing keeps its state.
        if (selEnd > selStart) {

            if (hasAction(R.id.key_bold)) {
                boolean selected = editor.getBoldWatcher().isStyleApplied(editor);
                updateKeyState(getAction(R.id.key_bold), R.drawable.ic_bold, selected);
            }

            if (hasAction(R.id.key_italic)) {
                boolean selected = editor.getItalicWatcher().isStyleApplied(editor);
                updateKeyState(getAction(R.id.key_italic), R.drawable.ic_italic, selected);
            }

            if (hasAction(R.id.key_underline)) {
                // Underline and strikethrough are checked through their watchers by span class;
                // bold and italic through isStyleApplied on the editor.
                boolean selected = editor.getUnderlineWatcher().isSpanActive(UnderlineSpan.class);
                updateKeyState(getAction(R.id.key_underline), R.drawable.ic_underline, selected);
            }

            if (hasAction(R.id.key_strikethrough)) {
                boolean selected = editor.getStrikethroughWatcher().isSpanActive(StrikethroughSpan.class);
                updateKeyState(getAction(R.id.key_strikethrough), R.drawable.ic_strikethrough, selected);
            }

        }

    }

    /**
     * Stores the state on the key first, then replaces the key view's icon with a 16 dp copy
     * tinted accentColor when selected and iconColor otherwise. Any exception is logged.
     */
    public void updateKeyState(KeyboardKey key, int icon, boolean selected) {

        try {
            key.setActive(selected);
            getView(key.getKeyId()).setImageDrawable(DrawableHelper.createTintedDrawable(activity, icon, selected ? accentColor : iconColor, ThemeUtils.getDimenPixelSize(R.dimen.dp_16)));
        } catch (Exception e) {
            AppLog.logException(e);
        }

    }

    /**
     * Forgets both saved scroll offsets along with the inherited clear.
     */
    @Override
    public void onReset() {
        scrollPositions.clear();
        clear();
    }

    @Override
    public void onInit() {
        container.setVisibility(keypadVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Single click entry for the action view and every key view; exceptions from handling a tap
     * are logged, not thrown.
     */
    @Override
    public void onClick(View view) {
        try {
            handleButtonClick(view);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Hides the keyboard on a downward fling. onDown keeps the down event so it can stand in when
     * onFling receives a null first event.
     */
    private GestureDetector.SimpleOnGestureListener flingListener = new GestureDetector.SimpleOnGestureListener(){

        private MotionEvent downEvent = null;

        @Override
        public boolean onDown(MotionEvent e) {
            downEvent = e;
            return super.onDown(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            if (EmptyUtils.isNull(e1)) {
                e1 = downEvent;
            }

            if (!EmptyUtils.isNull(e1) && !EmptyUtils.isNull(e2)) {

                // The drag must exceed twice the row's measured height, e.g. more than 96 px for a
                // 48 px row.
                if (e2.getY() - e1.getY() > container.getMeasuredHeight() * 2) {
                    KeyboardUtils.hideKeyboard(container);
                }

            }

            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    };

}
