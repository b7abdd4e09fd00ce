/*
 * Adds editor behaviour on top of ExtendedActivity. It applies theme-driven window, toolbar and
 * icon colours, and it opens dialogs that create, edit or remove links in the note text. It also
 * launches an image picker and can play a done animation before the screen closes. The link
 * helpers take the text and span, or the EditText, they act on and open a dialog. They change the
 * Editable only in that dialog's confirm callback, logging any exception. onCreate reads from the
 * launching intent whether the closing animation is wanted, and finish checks that flag, calling
 * itself again once the popup's animation has ended.
 */
package com.telvira.android.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import com.telvira.android.R;
import com.telvira.android.edit.keyboard.MarkdownInserter;
import com.telvira.android.edit.style.ExtendedURLSpan;
import com.telvira.android.entity.NoteEntity;

import app.adapter.TextAdapter;
import app.animation.RevealAnimator;
import app.callback.DialogCallback;
import app.dialog.LinkDialog;
import app.dialog.MenuDialog;
import app.dialog.NoteLinkDialog;
import app.editor.SpanUtils;
import app.log.AppLog;
import app.notes.text.EditorSettings;
import app.notes.text.NoteActions;
import app.notes.text.ThemeUtils;
import app.popup.DoneAnimationPopup;
import app.settings.AppSettings;
import app.settings.PermissionHelper;
import app.text.span.Paragraph;
import app.util.ClipboardHelper;
import app.util.FileNameUtils;
import app.util.KeyboardUtils;
import app.util.StringUtil;

import java.util.List;

public class ExtendedEditorActivity extends ExtendedActivity implements PermissionHelper.PermissionCallback {

    /**
     * Set from the intent extra key_animate_result in onCreate or by setAnimateResult; finish
     * clears it before calling itself again.
     */
    private boolean animateResult;

    /**
     * With no editor wallpaper, the theme's stateListAnimator attribute supplies the elevation;
     * with a wallpaper, a no-elevation selector is used.
     */
    @Override
    public void setupElevation() {
        if (TextUtils.isEmpty(EditorSettings.getWallpaper())) {
            applyStateListAnimator(ThemeUtils.getThemeResourceId(this, R.attr.stateListAnimator));
        } else {
            applyStateListAnimator(R.drawable.selector_elevation_none);
        }
    }

    /**
     * The span's range and flags are read before the dialog opens, and the confirm callback
     * rewrites exactly that range.
     */
    public void editLink(final ExtendedActivity context, final URLSpan span, final Spannable text) {
        final int start = text.getSpanStart(span);
        final int end = text.getSpanEnd(span);
        final int flags = text.getSpanFlags(span);
        CharSequence name = "";
        // A span that covers no characters leaves the dialog's title empty.
        if (end > start) {
            try {
                name = text.subSequence(start, end).toString();
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
        LinkDialog dialog = new LinkDialog(context);
        dialog.setTitle(name);
        dialog.setUrl(span.getURL());
        dialog.setCallback(new DialogCallback<LinkDialog>() {
            @Override
            public void onCancel(LinkDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onConfirm(LinkDialog dialog) {
                CharSequence name = dialog.getTitleInput();
                String target = dialog.getUrlInput();
                try {
                    // A blank title falls back to the URL, so the link text is empty only when the
                    // URL is empty too.
                    if (TextUtils.isEmpty(name)) {
                        name = target;
                    }
                    // The cast throws if the Spannable is not editable; the exception is logged
                    // and the dialog still closes.
                    Editable editable = (Editable) text;
                    editable.removeSpan(span);
                    editable.replace(start, end, name);
                    // The new span covers the new text and keeps the old flags: a link "docs" at
                    // 5..9 renamed to "manual" replaces 5..9 and is spanned over 5..11.
                    editable.setSpan(new ExtendedURLSpan(target), start, start + name.length(), flags);
                } catch (Exception e) {
                    AppLog.logException(e);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Lists notes and inserts a link to the chosen one into the editor; the keyboard is shown
     * again whenever the dialog closes.
     */
    public void insertLink(final ExtendedActivity context, final EditText editText, final NoteEntity noteEntity) {
        NoteLinkDialog dialog = new NoteLinkDialog(context);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                KeyboardUtils.showKeyboard(editText);
            }
        });
        dialog.setOnNoteClickListener(new BaseListAdapter.OnItemClickListener<NoteEntity>() {
            @Override
            public void onItemClick(View view, NoteEntity entity) {
                dialog.dismiss();
                // Notes are compared by identifier, so a link from a note to itself is refused
                // with a message.
                if (noteEntity.getIdentifier().equals(entity.getIdentifier())) {
                    context.showMessage(context.getString(R.string.unable_to_link_to_itself));
                } else {
                    String title = FileNameUtils.getNoteTitle(entity);
                    // A note with an empty title produces no link.
                    if (!TextUtils.isEmpty(title)) {
                        SpanUtils.insertLink(editText.getEditableText(), title, NoteActions.getOpenUri(entity).toString());
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Pre-fills the title with the current selection. On confirm, it turns the selection into a
     * link, or inserts a new link when nothing is selected.
     */
    public void editSelectedLink(final ExtendedActivity context, final EditText editText) {
        final Editable editable = editText.getEditableText();
        LinkDialog dialog = new LinkDialog(context);
        dialog.setTitle(Paragraph.getSelectedText(editable));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                KeyboardUtils.showKeyboard(editText);
            }
        });
        dialog.setCallback(new DialogCallback<LinkDialog>() {
            @Override
            public void onCancel(LinkDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onConfirm(LinkDialog dialog) {
                String name = dialog.getTitleInput();
                String target = dialog.getUrlInput();
                // In markdown mode, MarkdownInserter writes the link as markdown and no span is
                // touched.
                if (AppSettings.isMarkdownModeEnabled()) {
                    MarkdownInserter.insertLink(editText, name, target);
                } else {
                    int start = Selection.getSelectionStart(editable);
                    int end = Selection.getSelectionEnd(editable);
                    try {
                        // Every URLSpan touching the selection is removed, including any part of
                        // it outside the selection, so only the new span marks that text.
                        URLSpan[] spans = editable.getSpans(start, end, URLSpan.class);
                        for (URLSpan span : spans) {
                            editable.removeSpan(span);
                        }
                        if (end > start) {
                            // The link replaces the selection only up to its first line break
                            int index = TextUtils.indexOf(editable, StringUtil.lineSeparatorChar, start);
                            // Example: a selection of 10..30 with a line break at 18 is cut to
                            // 10..18, and the text after the break stays unchanged.
                            if (index >= 0 && index < end) {
                                end = index;
                            }
                            editable.replace(start, end, name);
                            // The span's length follows the entered name, not the length of the
                            // old selection.
                            editable.setSpan(new ExtendedURLSpan(target), start, start + name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            // With an empty selection, the name and URL are handed to
                            // SpanUtils.insertLink.
                            SpanUtils.insertLink(editText.getEditableText(), name, target);
                        }
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * From Android 13 (TIRAMISU), the system photo picker allows up to 10 images. Earlier versions
     * use ACTION_PICK through a chooser that allows several local-only images. Both paths use
     * request code 10000.
     */
    public void pickImages() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            intent.setType("image/*");
            intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 10);
            startActivityForResult(intent, 10000);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.insert_attachments)), 10000);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    /**
     * Lets callers turn the closing animation on or off after onCreate has read the intent.
     */
    public void setAnimateResult(boolean animateResult) {
        this.animateResult = animateResult;
    }

    /**
     * Shows a four-entry action menu (open, copy, edit, remove) for one link span in the text.
     */
    public void showLinkMenu(final ExtendedActivity context, final Spannable spannable, final URLSpan span) {
        MenuDialog menu = new MenuDialog(context);
        menu.setTitle(context.getString(R.string.actions));
        final BaseListAdapter adapter = new TextAdapter(context, R.layout.item_menu);
        adapter.add(context.getString(R.string.open));
        adapter.add(context.getString(R.string.copy));
        adapter.add(context.getString(R.string.edit));
        adapter.add(context.getString(R.string.remove));
        adapter.setClickListener(new BaseListAdapter.OnItemClickListener<String>() {
            @Override
            public void onItemClick(View view, String item) {
                menu.dismiss();
                // The tapped entry is found by comparing its label with the same string resources,
                // ignoring case, so the four labels must differ from one another.
                if (context.getString(R.string.open).equalsIgnoreCase(item)) {
                    SpanUtils.openLink(context, spannable, span);
                } else if (context.getString(R.string.copy).equalsIgnoreCase(item)) {
                    String url = span.getURL();
                    ClipboardHelper.copyTextToClipboard(context, url);
                    context.showMessage(url);
                } else if (context.getString(R.string.edit).equalsIgnoreCase(item)) {
                    editLink(context, span, spannable);
                } else if (context.getString(R.string.remove).equalsIgnoreCase(item)) {
                    SpanUtils.deleteSpan(spannable, span);
                }
            }
        });
        menu.setAdapter(adapter);
        menu.show();
    }

    /**
     * Grows a circular reveal from the top centre of the view, from radius 0 to the view's width,
     * over 500 ms, and then runs RevealAnimator.reveal for another 500 ms.
     */
    public void animateCircular(View view) {
        Animator animator = ViewAnimationUtils.createCircularReveal(view, view.getWidth() / 2,
                0, 0, view.getWidth());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                RevealAnimator.reveal(view, 500, new AnimatorListenerAdapter() {});
            }
        });
        animator.setDuration(500)
                .start();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void finish() {
        // The flag is cleared in the callback before finish runs again, so the second call takes
        // the super.finish branch instead of showing another popup.
        if (animateResult) {
            // Show the done animation first and finish once it has ended
            DoneAnimationPopup popup = new DoneAnimationPopup(this);
            popup.setAnimationCallback(new Animatable2Compat.AnimationCallback() {
                @Override
                public void onAnimationEnd(Drawable drawable) {
                    animateResult = false;
                    finish();
                }
            });
            // The popup is centred over the et_content view, which the current layout must
            // contain.
            popup.showAtLocation((View) findViewById(R.id.et_content), Gravity.CENTER, 0, 0);
        } else {
            super.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // The window resizes for the soft keyboard, and the keyboard starts hidden.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        window.getDecorView().setBackgroundColor(ThemeUtils.getThemeValue(this, R.attr.colorSurface));
        // A missing extra means no closing animation.
        animateResult = getIntent().getBooleanExtra("key_animate_result", false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are passed on to PermissionHelper with this activity as its callback.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event);
        return result;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Runs after super.setContentView. The app bar becomes transparent, and the toolbar takes
        // colorSurface under a premium theme and colorPrimary otherwise.
        appBarLayout.setBackgroundColor(Color.TRANSPARENT);
        if (ThemeUtils.getThemeBoolean(this, R.attr.premiumTheme)) {
            toolbar.setBackgroundColor(ThemeUtils.getThemeValue(this, R.attr.colorSurface));
        } else {
            toolbar.setBackgroundColor(ThemeUtils.getThemeValue(this, R.attr.colorPrimary));
        }
    }

    /**
     * The editor's toolbar icons take the theme's primary text colour.
     */
    public void setupMenuItems(MenuItem... items) {
        for (MenuItem item : items) {
            if (item.getIcon() != null) {
                // mutate gives the icon its own drawable state, so the tint does not spread to
                // other users of the same drawable.
                DrawableCompat.setTint(item.getIcon().mutate(), ThemeUtils.getThemeValue(this, R.attr.textColorPrimary));
            }
        }
    }
}
