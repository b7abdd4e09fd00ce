/*
 * Static helpers that write Markdown syntax into the Editable of an EditText or TextView at the
 * current selection. Every public method first reads the selection and returns at once if either
 * end is negative. Inline helpers wrap a selection in paired markers, or at a bare caret insert an
 * empty pair and put the caret inside it. Line helpers use Paragraph.computeParagraph to add a
 * prefix at the paragraph start, or write at the caret when the paragraph is invalid. The toggle
 * helpers only insert text: none of them looks for or removes markers already present.
 */
package com.telvira.android.edit.keyboard;

import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import app.text.span.Paragraph;
import app.util.StringUtil;

import app.task.AsyncTaskRunner;

import java.io.File;

/**
 * Abstract with only static members, so it is used without instances.
 */
public abstract class MarkdownInserter {

    /**
     * Only an existing file produces text. The image link, named by the file's name under assets/
     * and followed by a line separator, goes in at the selection start; any selected text is kept
     * and the caret moves past the insert. For a file a.png it writes ![](assets/a.png) and then
     * the separator.
     */
    public static void insertImage(TextView textView, String absolutePath) {
        Editable editable = (Editable)textView.getEditableText();
        int selectionStart = Selection.getSelectionStart(editable);
        int selectionEnd = Selection.getSelectionEnd(editable);
        if (selectionStart < 0 || selectionEnd < 0) {
            return;
        }
        File file = new File(absolutePath);
        if (file.exists()) {
            CharSequence markdownText = TextUtils.concat("![](assets/", file.getName(), ")", StringUtil.lineSeparator);
            editable.insert(selectionStart, markdownText);
            Selection.setSelection(editable, selectionStart + markdownText.length());
        }
    }

    /**
     * At a bare caret at 5 it writes **** and moves the caret to 7, between the pairs. With a
     * selection, the end marker goes in first so the start offset stays valid: for 3..7 it adds **
     * at 7 and then at 3, and the original text now sits at 5..9.
     */
    public static void toggleBold(EditText editText) {
        Editable editable = editText.getEditableText();
        int selectionStart = Selection.getSelectionStart(editable);
        int selectionEnd = Selection.getSelectionEnd(editable);
        if (selectionStart < 0 || selectionEnd < 0) {
            return;
        }
        if (selectionStart == selectionEnd) {
            editable.insert(selectionStart, "****");
            selectionStart += 2;
            Selection.setSelection(editable, selectionStart);
        } else {
            editable.insert(selectionEnd, "**");
            editable.insert(selectionStart, "**");
        }
    }

    /**
     * The checked flag picks [x] or [ ]; both prefixes are 6 characters, which matches the caret
     * step. Only the invalid-paragraph case sets the caret; otherwise the prefix goes at the
     * paragraph start and the caret is not set here.
     */
    public static void toggleCheckbox(EditText editText, boolean checked) {
        Editable editable = editText.getEditableText();
        int selectionStart = Selection.getSelectionStart(editable);
        int selectionEnd = Selection.getSelectionEnd(editable);
        if (selectionStart < 0 || selectionEnd < 0) {
            return;
        }
        Paragraph paragraph = Paragraph.computeParagraph(editable, selectionStart);
        if (paragraph.isInvalid()) {
            editable.insert(selectionStart, checked ? "- [x] " : "- [ ] ");
            selectionStart += 6;
            Selection.setSelection(editable, selectionStart);
        } else {
            editable.insert(paragraph.getStart(), checked ? "- [x] " : "- [ ] ");
        }
    }

    public static void toggleCodeBlock(EditText editText) {
        Editable editable = editText.getEditableText();
        int selectionStart = Selection.getSelectionStart(editable);
        int selectionEnd = Selection.getSelectionEnd(editable);
        if (selectionStart < 0 || selectionEnd < 0) {
            return;
        }
        Paragraph paragraph = Paragraph.computeParagraph(editable, selectionStart);
        // With no valid paragraph it writes an empty fence pair with two separators between the
        // fences. The caret step of 4 is the three backticks plus one character.
        if (paragraph.isInvalid()) {
            editable.insert(selectionStart, "```" + StringUtil.lineSeparator + StringUtil.lineSeparator + "```");
            selectionStart += 4;
            Selection.setSelection(editable, selectionStart);
        } else {
            // The builder holds the separator and then the fence, and it goes after the paragraph.
            // Reversed, it becomes the fence and then the reversed separator, and it goes before
            // the paragraph. The end is written first so the start offset still holds; with a
            // newline separator, abc becomes a fence, newline, abc, newline, fence.
            StringBuilder prefix = new StringBuilder(StringUtil.lineSeparator);
            prefix.append("```");
            editable.insert(paragraph.getEnd(), prefix);
            prefix.reverse();
            editable.insert(paragraph.getStart(), prefix);
        }
    }

    /**
     * Adds level hash marks and a space at the start of the caret's paragraph, and moves the caret
     * by level + 1 so it stays on the same character. For example, level 3 at caret 10 writes ###
     * and a space and targets 14. Levels outside 1 to 6 change nothing.
     */
    public static void setHeading(EditText editText, int level) {
        Editable editable = editText.getEditableText();
        int selectionStart = Selection.getSelectionStart(editable);
        int selectionEnd = Selection.getSelectionEnd(editable);
        if (selectionStart < 0 || selectionEnd < 0) {
            return;
        }
        Paragraph paragraph = Paragraph.computeParagraph(editable, selectionStart);
        int startOffset = paragraph.getStart();
        switch (level) {
            case 1:
                editable.insert(startOffset, "# ");
                selectionStart+=2;
                // The caret is set through postSelection after a delay, rather than at once.
                postSelection(editable, selectionStart);
                break;
            case 2:
                editable.insert(startOffset, "## ");
                selectionStart+=3;
                postSelection(editable, selectionStart);
                break;
            case 3:
                editable.insert(startOffset, "### ");
                selectionStart+=4;
                postSelection(editable, selectionStart);
                break;
            case 4:
                editable.insert(startOffset, "#### ");
                selectionStart+=5;
                postSelection(editable, selectionStart);
                break;
            case 5:
                editable.insert(startOffset, "##### ");
                selectionStart+=6;
                postSelection(editable, selectionStart);
                break;
            case 6:
                editable.insert(startOffset, "###### ");
                selectionStart+=7;
                postSelection(editable, selectionStart);
                break;
        }
    }

    /**
     * With no valid paragraph it writes --- at the caret and moves past it. Otherwise it puts a
     * separator and --- after the paragraph end and leaves the caret where it was.
     */
    public static void insertHorizontalRule(EditText editText) {
        Editable editable = editText.getEditableText();
        int selectionStart = Selection.getSelectionStart(editable);
        int selectionEnd = Selection.getSelectionEnd(editable);
        if (selectionStart < 0 || selectionEnd < 0) {
            return;
        }
        Paragraph paragraph = Paragraph.computeParagraph(editable, selectionStart);
        if (paragraph.isInvalid()) {
            editable.insert(selectionStart, "---");
            selectionStart += 3;
            Selection.setSelection(editable, selectionStart);
        } else {
            StringBuilder prefix = new StringBuilder(StringUtil.lineSeparator).append("---");
            editable.insert(paragraph.getEnd(), prefix);
        }
    }

    /**
     * Same shape as toggleBold with single backticks: a caret at 5 gives `` and a caret at 6.
     */
    public static void toggleInlineCode(EditText editText) {
        Editable editable = editText.getEditableText();
        int selectionStart = Selection.getSelectionStart(editable);
        int selectionEnd = Selection.getSelectionEnd(editable);
        if (selectionStart < 0 || selectionEnd < 0) {
            return;
        }
        if (selectionStart < 0 || selectionEnd < 0) {
            return;
        }

        if (selectionStart == selectionEnd) {
            editable.insert(selectionStart, "``");
            selectionStart+=1;
            Selection.setSelection(editable, selectionStart);
        } else {
            editable.insert(selectionEnd, "`");
            editable.insert(selectionStart, "`");
        }
    }

    /**
     * At a bare caret it writes ** as two single-star markers, with the caret between them at +1.
     * A selection is wrapped with one * on each side, end first.
     */
    public static void toggleItalic(EditText editText) {
        Editable editable = editText.getEditableText();
        int selectionStart = Selection.getSelectionStart(editable);
        int selectionEnd = Selection.getSelectionEnd(editable);
        if (selectionStart < 0 || selectionEnd < 0) {
            return;
        }
        if (selectionStart == selectionEnd) {
            editable.insert(selectionStart, "**");
            selectionStart+=1;
            Selection.setSelection(editable, selectionStart);
        } else {
            editable.insert(selectionEnd, "*");
            editable.insert(selectionStart, "*");
        }
    }

    /**
     * Builds [title](url). At a bare caret it is inserted; a selection is replaced by it. The
     * caret then goes to the selection start plus the link's length: title x and url y give
     * [x](y), 6 characters, so a start of 4 ends at 10.
     */
    public static void insertLink(TextView textView, String title, String url) {
        Editable editable = (Editable)textView.getEditableText();
        int selectionStart = Selection.getSelectionStart(editable);
        int selectionEnd = Selection.getSelectionEnd(editable);
        if (selectionStart < 0 || selectionEnd < 0) {
            return;
        }
        CharSequence markdownText = TextUtils.concat("[", title, "](", url, ")");
        if (selectionStart == selectionEnd) {
            editable.insert(selectionStart, markdownText);
        } else {
            editable.replace(selectionStart, selectionEnd, markdownText);
        }

        Selection.setSelection(editable, selectionStart + markdownText.length());
    }

    /**
     * Prefixes the caret's paragraph with "* ". With an invalid paragraph it writes the prefix at
     * the caret and moves the caret 2 past it.
     */
    public static void toggleBulletList(EditText editText) {
        Editable editable = editText.getEditableText();
        int selectionStart = Selection.getSelectionStart(editable);
        int selectionEnd = Selection.getSelectionEnd(editable);
        if (selectionStart < 0 || selectionEnd < 0) {
            return;
        }
        Paragraph paragraph = Paragraph.computeParagraph(editable, selectionStart);
        if (paragraph.isInvalid()) {
            editable.insert(selectionStart, "* ");
            selectionStart += 2;
            Selection.setSelection(editable, selectionStart);
        } else {
            editable.insert(paragraph.getStart(), "* ");
        }

    }

    /**
     * Numbers the caret's paragraph from the Paragraph that findParagraph returns for the same
     * offset. If that paragraph has only digits before its first dot, the new prefix is that
     * number plus one, so a paragraph starting 3. gives 4. for the new one. Every other case gives
     * 1., and the caret is not moved.
     */
    public static void toggleNumberedList(EditText editText) {
        Editable editable = editText.getEditableText();
        int selectionStart = Selection.getSelectionStart(editable);
        int selectionEnd = Selection.getSelectionEnd(editable);
        if (selectionStart < 0 || selectionEnd < 0) {
            return;
        }
        Paragraph paragraph = Paragraph.computeParagraph(editable, selectionStart);
        Paragraph previous = Paragraph.findParagraph(editable, selectionStart);
        // An invalid found paragraph puts 1. at the caret instead of at a paragraph start.
        if (previous.isInvalid()) {
            editable.insert(selectionStart, "1. ");
        } else {
            int dot = TextUtils.indexOf(editable, ".", previous.getStart());
            // indexOf returns -1 when no dot follows, which fails dot > 0. A dot at or beyond the
            // paragraph end belongs to later text and is ignored too.
            if (dot > 0 && dot < previous.getEnd()) {
                CharSequence seq = editable.subSequence(previous.getStart(), dot);
                if (TextUtils.isDigitsOnly(seq)) {
                    int serial;
                    try {
                        // A digit run too large for an int, such as 99999999999, throws here;
                        // serial then falls back to 0, so the prefix becomes 1.
                        serial = Integer.valueOf(String.valueOf(seq));
                    } catch (NumberFormatException e) {
                        serial = 0;
                    }
                    editable.insert(paragraph.getStart(), (serial + 1) + ". ");
                } else {
                    editable.insert(paragraph.getStart(), "1. ");
                }
            } else {
                editable.insert(paragraph.getStart(), "1. ");
            }

        }

    }

    /**
     * Prefixes the caret's paragraph with "> ". With an invalid paragraph it writes the prefix at
     * the caret and moves the caret 2 past it.
     */
    public static void toggleBlockQuote(EditText editText) {
        Editable editable = editText.getEditableText();
        int selectionStart = Selection.getSelectionStart(editable);
        int selectionEnd = Selection.getSelectionEnd(editable);
        if (selectionStart < 0 || selectionEnd < 0) {
            return;
        }
        Paragraph paragraph = Paragraph.computeParagraph(editable, selectionStart);
        if (paragraph.isInvalid()) {
            editable.insert(selectionStart, "> ");
            selectionStart += 2;
            Selection.setSelection(editable, selectionStart);
        } else {
            editable.insert(paragraph.getStart(), "> ");
        }
    }

    /**
     * Wraps a selection in paired ~~ markers, end first, or at a bare caret writes ~~~~ with the
     * caret moved 2 into the middle.
     */
    public static void toggleStrikethrough(EditText editText) {
        Editable editable = editText.getEditableText();
        int selectionStart = Selection.getSelectionStart(editable);
        int selectionEnd = Selection.getSelectionEnd(editable);
        if (selectionStart < 0 || selectionEnd < 0) {
            return;
        }
        if (selectionStart == selectionEnd) {
            editable.insert(selectionStart, "~~~~");
            selectionStart += 2;
            Selection.setSelection(editable, selectionStart);
        } else {
            editable.insert(selectionEnd, "~~");
            editable.insert(selectionStart, "~~");
        }
    }

    /**
     * Same scheme as toggleStrikethrough with __ markers: ____ at a bare caret with the caret at
     * +2.
     */
    public static void toggleUnderline(EditText editText) {
        Editable editable = editText.getEditableText();
        int selectionStart = Selection.getSelectionStart(editable);
        int selectionEnd = Selection.getSelectionEnd(editable);
        if (selectionStart < 0 || selectionEnd < 0) {
            return;
        }
        if (selectionStart == selectionEnd) {
            editable.insert(selectionStart, "____");
            selectionStart += 2;
            Selection.setSelection(editable, selectionStart);
        } else {
            editable.insert(selectionEnd, "__");
            editable.insert(selectionStart, "__");
        }
    }

    /**
     * Sets the selection from a task posted through AsyncTaskRunner with a delay of 25, not
     * immediately. The caller's offset is captured, so it is not recomputed if the text changes in
     * the meantime.
     */
    private static void postSelection(Editable editable, int position) {
        AsyncTaskRunner.postDelayed(new Runnable() {
            @Override
            public void run() {
                Selection.setSelection(editable, position);
            }
        }, 25);
    }

}
