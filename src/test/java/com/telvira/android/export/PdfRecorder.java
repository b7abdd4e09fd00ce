/*
 * Two shadows share two static maps keyed by native handles. DOCUMENTS maps a document handle to
 * its page canvases, and TEXT maps a page canvas's handle to the text drawn on it. Starting a page
 * registers its canvas in both maps, and every shadowed text draw appends to that canvas's buffer.
 * Text drawn on a canvas that was not started as a page is not recorded. Nothing here removes
 * entries, so handles and text stay for as long as the classes are loaded.
 */
package com.telvira.android.export;

import android.graphics.BaseCanvas;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNativeBaseCanvas;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Robolectric has no PdfDocument natives. With these two test shadows (and native graphics, for
 * real font metrics) each page is a bitmap canvas whose drawn text is recorded, and writeTo writes
 * "pages N" followed by each page's text after a "\f", so tests can read pages and text back.
 */
public final class PdfRecorder {

    private static final Map<Long, List<Canvas>> DOCUMENTS = new HashMap<>();
    private static final Map<Long, StringBuilder> TEXT = new HashMap<>();

    @Implements(PdfDocument.class)
    public static class ShadowPdfDocument {
        @Implementation
        protected synchronized long nativeCreateDocument() {
            // The handle is the map size plus one: 1 for the first document, 2 for the second.
            long document = DOCUMENTS.size() + 1;
            DOCUMENTS.put(document, new ArrayList<>());
            return document;
        }

        @Implementation
        protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
            // A real ARGB_8888 bitmap of the page size gives the drawing a target; the canvas's
            // native handle becomes the TEXT key and is returned as the page handle.
            Canvas canvas = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
            DOCUMENTS.get(document).add(canvas);
            TEXT.put(canvas.getNativeCanvasWrapper(), new StringBuilder());
            return canvas.getNativeCanvasWrapper();
        }

        /**
         * Nothing to do here, because text is recorded as it is drawn.
         */
        @Implementation
        protected void nativeFinishPage(long document) {
        }

        @Implementation
        protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws Exception {
            // For two pages with texts A and B this writes "pages 2", then a form feed and A, then
            // a form feed and B, as UTF-8; the chunk buffer is not used.
            StringBuilder all = new StringBuilder("pages " + DOCUMENTS.get(document).size());
            for (Canvas canvas : DOCUMENTS.get(document)) {
                all.append('\f').append(TEXT.get(canvas.getNativeCanvasWrapper()));
            }
            out.write(all.toString().getBytes(StandardCharsets.UTF_8));
        }

        @Implementation
        protected void nativeClose(long document) {
        }
    }

    @Implements(BaseCanvas.class)
    public static class ShadowTextCanvas extends ShadowNativeBaseCanvas {
        /**
         * Appends only for canvases that nativeStartPage registered, because others have no buffer
         * in TEXT.
         */
        private static void record(long canvas, String text) {
            StringBuilder page = TEXT.get(canvas);
            if (page != null) {
                page.append(text);
            }
        }

        @Implementation
        protected static void nDrawText(long canvas, char[] text, int index, int count, float x, float y, int flags, long paint) {
            // The char-array form gives an offset and a count.
            record(canvas, new String(text, index, count));
        }

        @Implementation
        protected static void nDrawText(long canvas, String text, int start, int end, float x, float y, int flags, long paint) {
            // The String forms give start and end indexes, so substring takes exactly the drawn
            // part.
            record(canvas, text.substring(start, end));
        }

        @Implementation
        protected static void nDrawTextRun(long canvas, String text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, long paint) {
            // Only the drawn range is recorded; the surrounding context range is ignored.
            record(canvas, text.substring(start, end));
        }

        @Implementation
        protected static void nDrawTextRun(long canvas, char[] text, int start, int count, int contextStart, int contextCount, float x, float y, boolean isRtl, long paint, long measuredText) {
            // Here count runs from start, so the String constructor takes both directly.
            record(canvas, new String(text, start, count));
        }
    }
}
