/*
 * Parses markdown into an Editable with spans, checks the plain text and the spans at known
 * offsets, then generates markdown from it again. Each round trip must give back the exact input
 * string.
 */
package app.markdown;

import static org.junit.Assert.assertEquals;

import android.text.Editable;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

import com.telvira.android.edit.style.ExtendedCodeBlockSpan;
import com.telvira.android.edit.style.ExtendedListSpan;
import com.telvira.android.edit.style.ExtendedRelativeHeaderSpan;
import com.telvira.android.entity.NoteEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarkdownRoundTripTest {

    @Test
    public void aHeadingAListAndALinkBecomeSpansAndTheSameMarkdownAgain() {
        String markdown = "# Trip\n- passport\n[map](https://example.com/map)";
        Editable rich = MarkdownParser.parse(markdown, true, new NoteEntity(1000L));

        // Markup is removed and lines stay joined by "\n". This gives the offsets used below:
        // "Trip" is 0–4, "passport" is 5–13 and "map" is 14–17.
        assertEquals("Trip\npassport\nmap", rich.toString());
        // A level-one heading carries a size change of 1.75.
        assertEquals(1.75f, rich.getSpans(0, 4, ExtendedRelativeHeaderSpan.class)[0].getSizeChange(), 0f);
        assertEquals(1, rich.getSpans(5, 13, ExtendedListSpan.class).length);
        assertEquals("https://example.com/map", rich.getSpans(14, 17, URLSpan.class)[0].getURL());

        assertEquals(markdown, MarkdownGenerator.toMarkdown(rich).toString());
    }

    // The heading, list and emphasis passes ran inside a fenced code block and changed its text.
    @Test
    public void aCodeBlocksTextStaysAsWritten() {
        // A fenced block whose lines would look like a heading, a checked task item and bold text
        // if they stood outside the fence.
        String markdown = "```\n# make_it_so **now**\n- [x] done\n```";
        Editable rich = MarkdownParser.parse(markdown, true, new NoteEntity(1000L));

        // Only the fence lines are dropped; the inner text keeps every marker.
        assertEquals("# make_it_so **now**\n- [x] done", rich.toString());
        assertEquals(1, rich.getSpans(0, rich.length(), ExtendedCodeBlockSpan.class).length);
        assertEquals(0, rich.getSpans(0, rich.length(), ExtendedRelativeHeaderSpan.class).length);
        // No bold or italic StyleSpan may come from the "**now**" inside the block.
        assertEquals(0, rich.getSpans(0, rich.length(), StyleSpan.class).length);

        assertEquals(markdown, MarkdownGenerator.toMarkdown(rich).toString());
    }
}
