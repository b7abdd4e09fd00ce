/*
 * Robolectric tests that drive InternalEditorActivity through intents, key-bar buttons, menu items
 * and back presses, then check its text, spans, scroll position, folders and the notes database.
 * Every test opens the editor through open, which takes the activity through setup, visibility and
 * window focus and then runs a second of main-looper time so that posted work finishes. Each note
 * takes its id from the current time, so each test works on its own row. Back is what saves and
 * leaves, so round trips are checked by reading the stored row with NoteQueryHelper and opening
 * that row again. Some tests first open HomeActivity and follow its add button to get the intent
 * that starts a new note.
 */
package com.telvira.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.telvira.android.R;
import com.telvira.android.edit.style.ExtendedChecklistSpan;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Collections;

import app.base.ItemPagerAdapter;
import app.note.query.NoteQueryHelper;
import app.notes.text.FolderManager2;
import app.notes.text.ThemeUtils;
import app.notes.ui.NoteListFragment2;
import app.settings.AppSettings;
import app.util.PreferenceUtils;

/** The editor opened on a note as the lists open it (the EditorActivity alias names this screen). */
@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {

    /**
     * Moves the paused main looper one second forward, running every task posted to it that falls
     * due in that window. Tests call it after any step whose effect is posted rather than applied
     * at once.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The note travels under the "key_note_entity" extra, which is how the editor receives the
     * note it edits.
     */
    private static InternalEditorActivity open(NoteEntity note) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InternalEditorActivity.class);
        intent.putExtra("key_note_entity", note);
        return open(intent);
    }

    private static InternalEditorActivity open(Intent intent) {
        ActivityController<InternalEditorActivity> controller = Robolectric.buildActivity(InternalEditorActivity.class, intent);
        // visible attaches the view tree, so layout, focus and findViewById behave as on screen.
        // Window focus is given as well before the looper is run.
        InternalEditorActivity editor = controller.setup().visible().windowFocusChanged(true).get();
        idle();
        return editor;
    }

    /**
     * Matches the name exactly and with case, using equals. A note that is in no folder gives
     * false.
     */
    private static boolean inFolder(NoteEntity note, String name) {
        for (FolderEntity folder : FolderManager2.getInstance().getFoldersOfNote(note)) {
            if (name.equals(folder.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void textAndBoldComeBackAfterLeavingAndReopening() {
        long id = System.currentTimeMillis();
        InternalEditorActivity editor = open(new NoteEntity(id));
        Editable text = editor.contentEditText.getEditableText();
        text.append("Hello world");
        // Makes "Hello", characters 0 to 5, bold. Exclusive-exclusive means that text typed at
        // either edge is not drawn into the span.
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        editor.onBackPressed();
        // Back saves and leaves. isFinishing shows that the screen closed rather than staying
        // open.
        assertTrue(editor.isFinishing());

        // get(0) throws if nothing was stored, so a note that failed to save surfaces here as an
        // exception.
        NoteEntity stored = (NoteEntity) new NoteQueryHelper().listById(id).get(0);
        Editable reopened = open(stored).contentEditText.getEditableText();
        assertEquals("Hello world", reopened.toString());
        StyleSpan[] bold = reopened.getSpans(0, reopened.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        // An end of 5 shows that the bold came back over "Hello" alone and did not grow to the
        // 11-character text.
        assertEquals(5, reopened.getSpanEnd(bold[0]));
    }

    private static InternalEditorActivity newNoteFrom(HomeActivity home) {
        home.findViewById(R.id.iv_add).performClick();
        // Takes the intent HomeActivity started and points it at InternalEditorActivity, keeping
        // home's extras, so the test gets the subclass whose fields it reads.
        return open(shadowOf(home).getNextStartedActivity().setClass(home, InternalEditorActivity.class));
    }

    @Test
    public void anEmptyNewNoteLeftWithBackLeavesHomesListAndTheDatabase() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        ViewPager pager = home.findViewById(R.id.view_pager);
        // Takes the fragment on the pager's current page. The cast holds only while that tab is a
        // NoteListFragment2.
        NoteListFragment2 tab = (NoteListFragment2) ((ItemPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        RecyclerView list = tab.getView().findViewById(R.id.recycler_view);
        // The list's size before the new note exists, compared with its size after back.
        int notes = list.getAdapter().getItemCount();
        InternalEditorActivity editor = newNoteFrom(home);

        editor.onBackPressed();
        idle();
        assertEquals(notes, list.getAdapter().getItemCount());
        // The editor still knows its note's id after back, so an empty result means the blank note
        // was not left in the database.
        assertTrue(new NoteQueryHelper().listById(editor.note.getId()).isEmpty());
    }

    /** The soft keyboard is played by shrinking the display while the editor's window keeps its size. */
    private static void playKeyboard(InternalEditorActivity editor, int displayHeight) {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(displayHeight);
        // Changing the display size does not lay anything out by itself. Dispatching global layout
        // runs the editor's layout listeners now, so they see the new height.
        editor.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        idle();
    }

    @Test
    public void theKeyBarComesUpWithTheKeyboardOfANewNoteAndGoesWithIt() {
        InternalEditorActivity editor = newNoteFrom(Robolectric.buildActivity(HomeActivity.class).setup().get());
        View bar = editor.findViewById(R.id.scroll_view_keyboard);
        // For a display 800 high, 400 plays an open keyboard over half the screen, and going back
        // to 800 plays it closing.
        int height = ShadowDisplay.getDefaultDisplay().getHeight();
        playKeyboard(editor, height / 2);
        assertEquals(View.VISIBLE, bar.getVisibility());
        playKeyboard(editor, height);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void withAutosaveOffTypingIsNotSavedWhileTheEditorStaysOpen() {
        // Set before the editor is opened, so the editor runs from its first frame with autosave
        // off.
        AppSettings.setEditorAutomaticallySaveEnabled(false);
        InternalEditorActivity editor = open(new NoteEntity(System.currentTimeMillis()));
        editor.contentEditText.getEditableText().append("Saturday errands");
        // Four seconds of fake time lets any delayed save posted to the main looper come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Idling the main looper does not touch other loopers. Running the one whose thread is
        // named "handlerThread" drains save work queued there, so the empty result below cannot
        // come from work that simply has not run yet.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("handlerThread".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
        assertTrue(new NoteQueryHelper().listById(editor.note.getId()).isEmpty());
    }

    @Test
    public void undoTakesTypingBackAndRedoPutsItBackButTheLoadedTextStays() {
        NoteEntity note = new NoteEntity(System.currentTimeMillis());
        note.setText("Errands:");
        InternalEditorActivity editor = open(note);
        // The loaded "Errands:" is the starting point, and only this typing goes into the history.
        editor.contentEditText.getEditableText().append(" Saturday");

        editor.findViewById(R.id.key_undo).performClick();
        assertEquals("Errands:", editor.contentEditText.getText().toString());
        editor.findViewById(R.id.key_redo).performClick();
        assertEquals("Errands: Saturday", editor.contentEditText.getText().toString());
        // The first undo takes back the redone " Saturday". The second finds no earlier step,
        // because the loaded text is not a step, and the text stays "Errands:".
        editor.findViewById(R.id.key_undo).performClick();
        editor.findViewById(R.id.key_undo).performClick();
        assertEquals("Errands:", editor.contentEditText.getText().toString());
    }

    @Test
    public void theInformationDrawerIsOpaqueInTheSurfaceColour() {
        InternalEditorActivity editor = open(new NoteEntity(System.currentTimeMillis()));
        // The information menu item opens the drawer whose background is checked.
        shadowOf(editor).clickMenuItem(R.id.action_information);
        ColorDrawable background = (ColorDrawable) editor.findViewById(R.id.drawer_information).getBackground();
        assertEquals(ThemeUtils.getThemeValue(editor, R.attr.colorSurface), background.getColor());
        // An alpha of 255 means fully opaque, so list content cannot show through the drawer.
        assertEquals(255, background.getAlpha());
    }

    @Test
    public void aTypedTagAddsTheNoteToItAndDeletingItTakesItOut() {
        NoteEntity note = new NoteEntity(System.currentTimeMillis());
        InternalEditorActivity editor = open(note);
        // Reports the keyboard as shown, the state the editor is in while a user types.
        editor.onKeyboardVisibilityChanged(true);
        Editable text = editor.contentEditText.getEditableText();
        text.append("plan #errands ");
        assertTrue(inFolder(editor.note, "errands"));

        // In "plan #errands " the '#' is at 5 and the tag's last letter at 12. delete(5, 13)
        // removes "#errands" and leaves "plan  ".
        text.delete(5, 13);
        assertFalse(inFolder(editor.note, "errands"));
    }

    @Test
    public void findInNoteStepsToTheNextAndPreviousMatch() {
        // "cat" sits on the first line and again after 80 lines of "line". The second match
        // therefore lies far below the top and can only be reached by scrolling.
        StringBuilder lines = new StringBuilder("cat");
        for (int i = 0; i < 80; i++) {
            lines.append("\nline");
        }
        lines.append("\ncat");
        NoteEntity note = new NoteEntity(System.currentTimeMillis());
        note.setText(lines.toString());
        InternalEditorActivity editor = open(note);

        editor.searchEditText.setText("cat");
        idle();
        // Search starts at the first match, which is at the very top, so nothing scrolls.
        assertEquals(0, editor.nestedScrollView.getScrollY());
        shadowOf(editor).clickMenuItem(R.id.action_scroll_next);
        int secondMatch = editor.nestedScrollView.getScrollY();
        assertTrue(secondMatch > 0);
        shadowOf(editor).clickMenuItem(R.id.action_scroll_previous);
        assertEquals(0, editor.nestedScrollView.getScrollY());
    }

    @Test
    public void findStaysOnTheFirstMatchAtPreviousAndOnTheLastAtNext() {
        // Sixty lines of "line" come before each "walnut". Even the first match sits low enough
        // that search has to scroll to it, which is why first must be above 0.
        String lines = String.join("", Collections.nCopies(60, "line\n"));
        NoteEntity note = new NoteEntity(System.currentTimeMillis());
        note.setText(lines + "walnut\n" + lines + "walnut");
        InternalEditorActivity editor = open(note);

        editor.searchEditText.setText("walnut");
        idle();
        int first = editor.nestedScrollView.getScrollY();
        // At the first match, previous does not wrap to the last one, so the scroll position stays
        // put.
        shadowOf(editor).clickMenuItem(R.id.action_scroll_previous);
        assertEquals(first, editor.nestedScrollView.getScrollY());
        shadowOf(editor).clickMenuItem(R.id.action_scroll_next);
        int last = editor.nestedScrollView.getScrollY();
        assertTrue(last > first && first > 0);
        // At the last match, next does not wrap back to the first.
        shadowOf(editor).clickMenuItem(R.id.action_scroll_next);
        assertEquals(last, editor.nestedScrollView.getScrollY());
    }

    @Test
    public void readModeBlocksTypingUntilTheButtonIsPressed() {
        // Read mode is switched on through its preference key before the editor opens.
        PreferenceUtils.putBoolean("key_editor_lock_enabled", true);
        InternalEditorActivity editor = open(new NoteEntity(System.currentTimeMillis()));
        // In read mode the text field refuses focus, so requestFocus returns false and no typing
        // can start.
        assertFalse(editor.contentEditText.requestFocus());

        editor.fab.performClick();
        assertTrue(editor.contentEditText.requestFocus());
    }

    // "Add paragraph indention" from Format swallowed a blank line's break, gluing paragraphs together.
    @Test
    public void addParagraphIndentionKeepsABlankLineBetweenParagraphs() {
        NoteEntity note = new NoteEntity(System.currentTimeMillis());
        // The middle line holds three spaces, which makes it the blank line between two
        // paragraphs.
        note.setText("first\n   \nsecond");
        InternalEditorActivity editor = open(note);

        shadowOf(editor).clickMenuItem(R.id.action_format);
        idle();
        // The Format choice shows a dialog whose options are rows of this list. The test takes its
        // first row as the paragraph indention action.
        RecyclerView items = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        items.getChildAt(0).performClick();
        idle();
        // Each line starts with two U+3000 full-width spaces. The blank line keeps only that
        // indent in place of its three spaces, and the breaks on both sides of it remain.
        assertEquals("\u3000\u3000first\n\u3000\u3000\n\u3000\u3000second", editor.contentEditText.getText().toString());
    }

    // Selecting a line's text and deleting it took the checkbox off the checklist item below it.
    @Test
    public void deletingALinesSelectedTextKeepsTheChecklistItemBelow() {
        NoteEntity note = new NoteEntity(System.currentTimeMillis());
        note.setText("Saturday errands\nmilk");
        InternalEditorActivity editor = open(note);
        editor.onKeyboardVisibilityChanged(true);
        // The caret goes to the end, on the "milk" line, so the checklist key turns only that line
        // into an item.
        editor.contentEditText.setSelection(editor.contentEditText.length());
        editor.findViewById(R.id.key_checklist).performClick();
        Editable text = editor.contentEditText.getEditableText();
        assertEquals(1, text.getSpans(0, text.length(), ExtendedChecklistSpan.class).length);

        // "Saturday errands" is 16 characters, so the selection ends just before the newline and
        // leaves the break and "milk" unselected.
        editor.contentEditText.setSelection(0, 16);
        // The delete key goes in as a key event, the way a keyboard delivers it, so the editor's
        // own key handling runs rather than a plain delete on the text.
        editor.contentEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("\nmilk", text.toString());
        assertEquals(1, text.getSpans(0, text.length(), ExtendedChecklistSpan.class).length);
    }

    // Turning a style on with the caret at the end of a styled word took the style off the word.
    @Test
    public void turningAStyleOnAtTheEndOfAStyledWordKeepsTheWordStyled() {
        InternalEditorActivity editor = open(new NoteEntity(System.currentTimeMillis()));
        editor.onKeyboardVisibilityChanged(true);
        Editable text = editor.contentEditText.getEditableText();
        text.append("Hello world");
        // The spans and keys line up by index: bold with the bold key, underline with underline,
        // strikethrough with strikethrough.
        Object[] spans = {new StyleSpan(Typeface.BOLD), new UnderlineSpan(), new StrikethroughSpan()};
        int[] keys = {R.id.key_bold, R.id.key_underline, R.id.key_strikethrough};
        for (int i = 0; i < keys.length; i++) {
            text.setSpan(spans[i], 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The caret sits at 5, right after "Hello", the edge an exclusive span does not reach.
            editor.contentEditText.setSelection(5);
            editor.findViewById(keys[i]).performClick();
            // For each style, exactly one span of that type must still cover 0 to 5 after the key
            // is pressed.
            Object[] kept = text.getSpans(0, 5, spans[i].getClass());
            assertEquals(1, kept.length);
            assertEquals(0, text.getSpanStart(kept[0]));
            assertEquals(5, text.getSpanEnd(kept[0]));
        }
    }
}
