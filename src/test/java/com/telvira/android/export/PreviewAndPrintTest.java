/*
 * Exercises the note preview and print export under Robolectric, building each note by parsing
 * Markdown with MarkdownParser and storing the result with NoteActions.setContent. The preview
 * tests show a PreviewDialog and inspect its WebView shadow. The first test calls the
 * page-finished callback by hand and waits for the JavaScript sent to the page. The second test
 * reads the loaded page, and the script it names, from the app's assets. The print test runs
 * PdfPrintAdapter.onLayout, polls the main looper until the layout callback arrives, then runs
 * onWrite into a cache file under the PdfRecorder shadows.
 */
package com.telvira.android.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.text.SpannableString;
import android.webkit.WebView;

import com.telvira.android.R;
import com.telvira.android.entity.NoteEntity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.dialog.PreviewDialog;
import app.markdown.MarkdownParser;
import app.notes.text.NoteActions;

@RunWith(RobolectricTestRunner.class)
public class PreviewAndPrintTest {

    /**
     * The test application; its assets and cache directory are the ones the preview and the print
     * adapter use.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each call gives a note with the fixed id 1000L whose content is the parsed Markdown, so the
     * renderer, the dialog and the adapter all see the same text.
     */
    private NoteEntity note(String markdown) {
        NoteEntity note = new NoteEntity(1000L);
        NoteActions.setContent(note, MarkdownParser.parse(markdown, true, note));
        return note;
    }

    /**
     * Tries at most 500 times, sleeping 10 ms before each idle(), so it waits about five seconds
     * plus the idle time. Tasks posted to the main looper run only when idle() is called here. On
     * timeout it returns without failing, and the assertion that follows reports the failure.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The renderer turns the note's heading into an h1; the preview page gets that Markdown. */
    @Test
    public void thePreviewRendersTheNotesHeadingAsHtml() throws Exception {
        NoteEntity note = note("# Packing list\nsocks");
        assertTrue(NoteHtmlRenderer.renderHtml(note).contains("Packing list</h1>"));

        PreviewDialog dialog = new PreviewDialog(context, 0);
        dialog.setNote(note);
        dialog.show();
        WebView webView = dialog.findViewById(R.id.web_view);
        // The shadow WebView loads nothing, so the client is never told the page finished; calling
        // onPageFinished by hand starts the dialog's work for a loaded page.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/www/index.html");
        // getLastEvaluatedJavascript keeps only the latest script, so this waits for the last call
        // of the sequence. String.valueOf turns null (nothing evaluated yet) into "null" instead
        // of throwing.
        idleUntil(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("setColorStyle"));
        // once the page is loaded, the note's Markdown is passed to it and then its colours
        assertTrue(String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).startsWith("javascript:setColorStyle"));
    }

    /**
     * The page the preview loads renders the Markdown with marked: the library's script is among
     * the app's assets beside the page, and parse() hands the Markdown to it (a WebView runs no
     * script under Robolectric, so the page is read).
     */
    @Test
    public void thePreviewPageRendersTheMarkdownWithMarked() throws Exception {
        PreviewDialog dialog = new PreviewDialog(context, 0);
        dialog.setNote(note("**bold**"));
        dialog.show();
        // The URL of the page the dialog loaded.
        String url = shadowOf((WebView) dialog.findViewById(R.id.web_view)).getLastLoadedUrl();
        String page = asset(url.replace("file:///android_asset/", ""));
        // Only the first script tag is checked, and its src is read as relative to the www folder
        // the page sits in.
        Matcher script = Pattern.compile("<script src=\"([^\"]+)\"").matcher(page);
        assertTrue(script.find());
        // The text looked for is the header line at the top of marked's script.
        assertTrue(asset("www/" + script.group(1)).contains(" * marked v"));
        assertTrue(page.contains("innerHTML = marked.parse(markdown"));
    }

    /**
     * Reads a whole asset as UTF-8 text; the path is relative to the assets root, as
     * "www/index.html".
     */
    private String asset(String path) throws IOException {
        return new String(context.getAssets().open(path).readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * The print adapter lays the note out off the main thread, reports the job, named after the
     * note, with its page count to the print framework, and onWrite sends the pages with the text.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = {PdfRecorder.ShadowPdfDocument.class, PdfRecorder.ShadowTextCanvas.class})
    public void printingANoteLaysItOutIntoThePrintJobsPages() throws Exception {
        NoteEntity note = note("Boarding pass");
        PdfPrintAdapter adapter = new PdfPrintAdapter(context, note);
        // A4 at 300 dpi with no margins; the resolution's id and label are arbitrary and take no
        // part in the checks.
        PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("id", "print", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        // A one-element array lets the anonymous callback hand its result out, since a captured
        // local must be effectively final.
        final PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        // No old attributes are passed (null), so the adapter sees this as a first layout.
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo documentInfo, boolean changed) {
                info[0] = documentInfo;
            }
        }, new Bundle());
        // The layout result arrives asynchronously, so the test polls until the callback has
        // stored it.
        idleUntil(() -> info[0] != null);
        assertEquals(note.getIdentifier(), info[0].getName());
        assertEquals(1, info[0].getPageCount());

        File file = new File(context.getCacheDir(), "printed.pdf");
        final boolean[] written = new boolean[1];
        // written[0] is asserted right after this call without waiting, so onWrite must call
        // onWriteFinished before it returns.
        adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY), new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        written[0] = true;
                    }
                });
        assertTrue(written[0]);
        // The expected bytes are the output of the PdfRecorder shadows for a single page holding
        // the note's text.
        assertEquals("pages 1\fBoarding pass", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
