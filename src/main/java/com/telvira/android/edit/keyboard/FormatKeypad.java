/*
 * Builds a row of formatting keys inside a supplied container view and applies each key to an
 * ExtendedEditText, either by typing Markdown through MarkdownInserter or through span-based
 * helpers and style watchers inherited from KeyboardManager. The constructor runs initViews, which
 * fixes the tint colors, finds the child views, hooks the editor's text and selection listeners
 * and builds the keys for the first time. Each later onShow reads the Markdown setting into
 * keypadEnabled and rebuilds the keys. That flag is shared state: it picks the branch in every
 * click that has two behaviors, and it stops selection changes from updating the bold, italic,
 * underline and strikethrough icons.
 */
package com.telvira.android.edit.keyboard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

import app.editor.SpanUtils;
import app.log.AppLog;
import app.notes.text.ThemeUtils;
import app.settings.AppSettings;
import app.text.span.Paragraph;
import app.util.DrawableHelper;

import com.telvira.android.R;
import com.telvira.android.view.ExtendedEditText;
import com.telvira.android.view.RichEditText;

import java.util.List;

import com.telvira.android.view.ViewBackgrounds;

/**
 * Serves as the OnClickListener for the action icon and for every key view it creates, and is also
 * added to the editor as a text watcher.
 */
public class FormatKeypad extends KeyboardManager {

    private Context context;
    private View container;
    private ExtendedEditText editText;
    private ImageView actionIcon;
    private View separator;
    private HorizontalScrollView keypadScroll;
    private LinearLayout keypadLayout;
    /**
     * Tint for keys whose style is on, while inactiveColor tints the rest and every freshly built
     * icon. Both are resolved only in initViews, which only the constructor calls.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * Markdown mode as read at the last onShow. It stays false until the first show, so clicks
     * before then take the span-based paths.
     */
    private boolean keypadEnabled = false;

    /**
     * A failure in initViews is logged rather than thrown, so construction always completes.
     */
    public FormatKeypad(Context context, View view, ExtendedEditText editText) {

        this.context = context;
        this.container = view;
        this.editText = editText;

        try {
            initViews(context);
        } catch (Exception exception) {
            AppLog.logException(exception);
        }

    }

    /**
     * Creates one image view per enabled header key, sized from the stored keyboard height. Width
     * is the height times 1.5, rounded, so a height of 40 px gives 60 px keys.
     */
    private void rebuildKeys(Context context) {

        ViewGroup.MarginLayoutParams containerLp = (ViewGroup.MarginLayoutParams)container.getLayoutParams();
        containerLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        boolean borderless = AppSettings.isExtendedKeyBackgroundEnabled();
        int margin = ThemeUtils.getDimenPixelSize(R.dimen.dp_2);
        int padding = ThemeUtils.getDimenPixelSize(R.dimen.dp_4);
        int height = AppSettings.getExtendedKeyboardHeight(context);
        int width = (int)Math.round(height * 1.5);

        actionIcon.setPaddingRelative(padding, padding, padding, padding);
        ViewGroup.MarginLayoutParams imageActionLp = (ViewGroup.MarginLayoutParams)actionIcon.getLayoutParams();
        imageActionLp.width = width;
        imageActionLp.height = height;

        ViewGroup.MarginLayoutParams separatorLp = (ViewGroup.MarginLayoutParams)separator.getLayoutParams();
        // Integer division runs first: a height of 40 gives 40 / 3 = 13, times 2 = 26, not 26.67.
        separatorLp.height = height / 3 * 2;

        // Old keys are removed first because onShow calls this method on every show, and without
        // this step keys would pile up.
        if (keypadLayout.getChildCount() > 0) {
            keypadLayout.removeAllViews();
        }
        ViewGroup.MarginLayoutParams keypadLp = (ViewGroup.MarginLayoutParams)keypadLayout.getLayoutParams();
        keypadLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        keypadLayout.setLayoutParams(keypadLp);

        List<KeyboardKey> keys = KeyboardKeys.getHeaderKeys(context);
        for (int i = 0; i < keys.size(); i++) {
            KeyboardKey key = keys.get(i);
            // Disabled keys get no view and are never passed to registerView or registerAction.
            if (key.isEnabled()) {
                try {
                    AppCompatImageView imageView = new AppCompatImageView(context);
                    imageView.setPaddingRelative(padding, padding, padding, padding);
                    imageView.setId(key.getKeyId());
                    imageView.setOnClickListener(this);
                    imageView.setImageDrawable(DrawableHelper.createTintedDrawable(context, key.getIconRes(), inactiveColor, ThemeUtils.getDimenPixelSize(R.dimen.dp_24)));
                    // When the extended-key background setting is on, keys get a themed ripple
                    // background; otherwise they get the rounded selector drawable. Elevation is
                    // zero in both cases.
                    if (borderless) {
                        imageView.setBackground(ViewBackgrounds.createThemedRippleDrawable(context, 255, true));
                        imageView.setElevation(ThemeUtils.getDimenPixelSize(R.dimen.dp_0));
                    } else {
                        imageView.setBackgroundResource(R.drawable.selector_button_with_radius);
                        imageView.setElevation(ThemeUtils.getDimenPixelSize(R.dimen.dp_0));
                    }
                    ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(width, height);
                    // The top and bottom margins are three times the side margin.
                    lp.setMargins(margin, Math.round(margin * 3), margin, Math.round(margin * 3));
                    keypadLayout.addView(imageView, lp);
                    // Each key is registered under its id both as a view and as an action, and
                    // updateKeyIcon and the style branches of handleKeyClick look it up by that
                    // id.
                    registerView(key.getKeyId(), imageView);
                    registerAction(key.getKeyId(), key);
                } catch (Exception ex) {
                    AppLog.logException(ex);
                }
            }
        }

    }

    /**
     * Dispatches on the clicked view's id. Nothing happens unless the editor accepts focus both
     * from keys and from touch, so an editor that cannot take focus is never changed by the
     * keypad.
     */
    private void handleKeyClick(View view) {

        if (!(editText.isFocusable() && editText.isFocusableInTouchMode())) {
            return;
        }
        int id = view.getId();
        // The action icon strips character styles from the whole paragraph around the caret. The
        // relative-size watcher is disabled before the removal, and an invalid paragraph leaves
        // the text untouched.
        if (R.id.iv_action == id) {
            Editable editable = (Editable)editText.getEditableText();
            editText.getRelativeSizeWatcher().setEnabled(false);
            Paragraph paragraph = Paragraph.computeParagraph(editable, editText.getSelectionStart());
            if (!paragraph.isInvalid()) {
                SpanUtils.removeCharacterStyles(editable, paragraph.getStart(), paragraph.getEnd());
            }
        } else if (R.id.key_undo == id) { // undo
            undo(editText);
        } else if (R.id.key_redo == id) { // redo
            redo(editText);
        } else if (R.id.key_indent == id) { // indent
            // The second argument to the inherited indent picks the operation: 2 indents, 0
            // outdents, 1 shifts up and 3 shifts down.
            indent(editText, 2);
        } else if (R.id.key_outdent == id) { // outdent
            indent(editText, 0);
        } else if (R.id.key_move_left == id) { // move left
            moveCursorLeft(editText); // to left
        } else if (R.id.key_move_right == id) { // move right
            moveCursorRight(editText);
        } else if (R.id.key_shift_up == id) { // shift up
            indent(editText, 1);
        } else if (R.id.key_shift_down == id) { // shift down
            indent(editText, 3);
        } else if (R.id.key_header_1 == id) { // # heading
            applyHeading1(editText);
        } else if (R.id.key_header_2 == id) { // ## subheading
            applyHeading2(editText);
        } else if (R.id.key_header_3 == id) { // ### subheading
            applyHeading3(editText);
        } else if (R.id.key_list == id) { // "* " list
            // From here on each key has two paths: in Markdown mode it types syntax through
            // MarkdownInserter, and otherwise it calls the span-based helper.
            if (keypadEnabled) {
                MarkdownInserter.toggleBulletList(editText);
            } else {
                toggleList(editText);
            }
        } else if (R.id.key_numbered_list == id) { // "1. " list
            if (keypadEnabled) {
                MarkdownInserter.toggleNumberedList(editText);
            } else {
                toggleNumberedList(editText);
            }
        } else if (R.id.key_checklist == id) { // "- " check list
            if (keypadEnabled) {
                MarkdownInserter.toggleCheckbox(editText, false);
            } else {
                toggleChecklist(editText);
            }
        } else if (R.id.key_block_quote == id) { // quote "> " quote
            if (keypadEnabled) {
                MarkdownInserter.toggleBlockQuote(editText);
            } else {
                toggleQuote(editText);
            }
        } else if (R.id.key_inline_code == id) { // inline code "`"
            if (keypadEnabled) {
                MarkdownInserter.toggleInlineCode(editText);
            } else {
                toggleInlineCode(editText);
            }
        } else if (R.id.key_code_block == id) { // code block "```"
            if (keypadEnabled) {
                MarkdownInserter.toggleCodeBlock(editText);
            } else {
                toggleCodeBlock(editText);
            }
        } else if (R.id.key_horizontal_rule == id) { // horizontal rule
            if (keypadEnabled) {
                MarkdownInserter.insertHorizontalRule(editText);
            } else {
                insertHorizontalRule(editText);
            }
        } else if (R.id.key_bold == id) { // **b**
            if (keypadEnabled) {
                MarkdownInserter.toggleBold(editText);
            } else if (hasAction(R.id.key_bold)){
                KeyboardKey key = getAction(R.id.key_bold);
                boolean activated = key.isActive();
                updateKeyIcon(key, R.drawable.ic_bold, !activated);
                editText.getBoldWatcher().setStyle(editText, !activated);
            }
        } else if (R.id.key_italic == id) { // *i*
            if (keypadEnabled) {
                MarkdownInserter.toggleItalic(editText);
            } else if (hasAction(R.id.key_italic)) {
                KeyboardKey key = getAction(R.id.key_italic);
                boolean activated = key.isActive();
                updateKeyIcon(key, R.drawable.ic_italic, !activated);
                editText.getItalicWatcher().setStyle(editText, !activated);
            }
        } else if (R.id.key_underline == id) { // __i__
            if (keypadEnabled) {
                MarkdownInserter.toggleUnderline(editText);
            } else if (hasAction(R.id.key_underline)) {
                KeyboardKey key = getAction(R.id.key_underline);
                boolean activated = key.isActive();
                updateKeyIcon(key, R.drawable.ic_underline, !activated);
                editText.getUnderlineWatcher().setUnderline(editText, !activated);
            }
        } else if (R.id.key_strikethrough == id) { // ~~i~~
            if (keypadEnabled) {
                MarkdownInserter.toggleStrikethrough(editText);
            } else if (hasAction(R.id.key_strikethrough)) {
                KeyboardKey key = getAction(R.id.key_strikethrough);
                boolean activated = key.isActive();
                updateKeyIcon(key, R.drawable.ic_strikethrough, !activated);
                editText.getStrikethroughWatcher().setStrikethrough(editText, !activated);
            }
        }

    }

    private void initViews(Context context) {

        // With the high-contrast setting, idle icons use the secondary text color; otherwise they
        // use the tertiary one.
        activeColor = ThemeUtils.getThemeValue(context, R.attr.colorAccent);
        if (AppSettings.isExtendedKeyHighContrastEnabled()) {
            inactiveColor = ThemeUtils.getThemeValue(context, R.attr.textColorSecondary);
        } else {
            inactiveColor = ThemeUtils.getThemeValue(context, R.attr.textColorTertiary);
        }

        // The padding is asymmetric: a small start inset and a larger end inset.
        container.setPaddingRelative(context.getResources().getDimensionPixelSize(R.dimen.dp_2), 0, context.getResources().getDimensionPixelSize(R.dimen.dp_20), 0);
        container.setBackgroundColor(ThemeUtils.getThemeColorWithAlpha(context, 255, R.attr.colorSurface));

        actionIcon = container.findViewById(R.id.iv_action);
        actionIcon.setImageTintList(ColorStateList.valueOf(inactiveColor));
        // The action icon starts with an empty drawable but stays visible and clickable.
        actionIcon.setImageResource(R.drawable.ic_empty);
        actionIcon.setVisibility(View.VISIBLE);
        actionIcon.setOnClickListener(this);

        separator = container.findViewById(R.id.separator);
        separator.setVisibility(View.VISIBLE);

        keypadScroll = container.findViewById(R.id.horizontal_scroll_view);
        keypadLayout = container.findViewById(R.id.layout_keypad);

        // The history watcher is added before this one, so it sees each text change first.
        editText.addTextChangedListener(getHistory());
        editText.addTextChangedListener(this);
        // Selection changes refresh the style key icons. Exceptions are logged so they never
        // escape the editor's callback.
        editText.addSelectionListener(new RichEditText.OnTextChangeListener() {
            @Override
            public void onTextChanged(ExtendedEditText editText, int selStart, int seqEnd) {
                try {
                    updateFormatStates(selStart, seqEnd);
                } catch (Exception ex) {
                    AppLog.logException(ex);
                }
            }
        });

        // This runs last because it reads inactiveColor and the views found above.
        rebuildKeys(context);

    }

    @Override
    public void onShow() {
        // The Markdown setting is re-read each time the keypad appears, so a change takes effect
        // on the next show. In Markdown mode, character-style watching is switched off; outside
        // it, the watching is left as it was.
        keypadEnabled = AppSettings.isMarkdownModeEnabled();
        if (keypadEnabled) {
            editText.setCharacterStyleWatchable(false);
        }
        container.setVisibility(View.VISIBLE);
        // Keys are rebuilt so current settings such as the key set, height and background apply,
        // and every icon is redrawn in the inactive color.
        rebuildKeys(context);
    }

    @Override
    public void setInputEnabled(boolean enabled) {
        // Sets the editor's style watching and the active flag and icon of all four style keys to
        // the same value, so disabling input shows all of them as off.
        editText.setCharacterStyleWatchable(enabled);

        if (hasAction(R.id.key_bold)) {
            updateKeyIcon(getAction(R.id.key_bold), R.drawable.ic_bold, enabled);
        }
        if (hasAction(R.id.key_italic)) {
            updateKeyIcon(getAction(R.id.key_italic), R.drawable.ic_italic, enabled);
        }
        if (hasAction(R.id.key_underline)) {
            updateKeyIcon(getAction(R.id.key_underline), R.drawable.ic_underline, enabled);
        }
        if (hasAction(R.id.key_strikethrough)) {
            updateKeyIcon(getAction(R.id.key_strikethrough), R.drawable.ic_strikethrough, enabled);
        }
    }

    @Override
    public void refresh() {

        // Slides the key row in from the start side: its start margin runs from 200 px down to 0
        // over 300 ms. At the start the margin is set to 200 and the container is made visible, so
        // the row does not show at rest before moving.
        ValueAnimator animator = ValueAnimator.ofInt(200, 0).setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)keypadLayout.getLayoutParams();
                layoutParams.setMarginStart((int)animation.getAnimatedValue());
                keypadLayout.setLayoutParams(layoutParams);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)keypadLayout.getLayoutParams();
                layoutParams.setMarginStart(200);
                container.setVisibility(View.VISIBLE);
            }
        });
        animator.start();

    }

    /**
     * Mirrors the selection's styles on the four style keys. It is skipped in Markdown mode and
     * when the selection is collapsed, where the end is not greater than the start, so a bare
     * caret leaves the icons as they were.
     */
    public void updateFormatStates(int selectionStart, int selectionEnd) {
        if (keypadEnabled) {
            return;
        }
        if (selectionEnd > selectionStart) {
            if (hasAction(R.id.key_bold)) {
                boolean activated = editText.getBoldWatcher().isStyleApplied(editText);
                updateKeyIcon(getAction(R.id.key_bold), R.drawable.ic_bold, activated);
            }

            if (hasAction(R.id.key_italic)) {
                boolean activated = editText.getItalicWatcher().isStyleApplied(editText);
                updateKeyIcon(getAction(R.id.key_italic), R.drawable.ic_italic, activated);
            }

            if (hasAction(R.id.key_underline)) {
                boolean activated = editText.getUnderlineWatcher().isSpanActive(UnderlineSpan.class);
                updateKeyIcon(getAction(R.id.key_underline), R.drawable.ic_underline, activated);
            }

            if (hasAction(R.id.key_strikethrough)) {
                boolean activated = editText.getStrikethroughWatcher().isSpanActive(StrikethroughSpan.class);
                updateKeyIcon(getAction(R.id.key_strikethrough), R.drawable.ic_strikethrough, activated);
            }
        }
    }

    /**
     * Stores the active flag on the key, then swaps its view's drawable for one tinted with
     * activeColor or inactiveColor. Any failure is logged, not thrown, so the click and selection
     * handlers that call this carry on.
     */
    public void updateKeyIcon(KeyboardKey key, int drawableRes, boolean activated) {
        try {
            key.setActive(activated);
            getView(key.getKeyId()).setImageDrawable(DrawableHelper.createTintedDrawable(context, drawableRes, activated ? activeColor : inactiveColor, ThemeUtils.getDimenPixelSize(R.dimen.dp_16)));
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    @Override
    public void onReset() {
        clear();
    }

    @Override
    public void onInit() {
        // The container stays hidden until onShow or refresh makes it visible.
        container.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Errors from any key action are logged so that a failing edit does not escape the click
        // callback.
        try {
            handleKeyClick(v);
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

}
