/*
 * Lays out one note as a PDF for the Android print framework. onLayout closes any earlier document
 * and creates a PrintedPdfDocument for the new print attributes. It then renders the note into
 * that document in a background task and reports the page count when the task finishes. onWrite
 * copies the document to the print destination, and onFinish closes it. The pdfDocument field is
 * shared by all three callbacks and the background task, so onWrite works only after an onLayout
 * has created a document.
 */
package com.telvira.android.export;

import android.content.Context;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;

import com.telvira.android.entity.NoteEntity;

import app.log.AppLog;
import app.ui.SortField;
import app.task.AsyncTaskRunner;
import app.task.BackgroundTask;
import app.task.TaskCallback;

import java.io.FileOutputStream;
import java.util.List;

public class PdfPrintAdapter extends PrintDocumentAdapter {

    private NoteEntity note;
    private Context context;
    private PdfDocument pdfDocument;

    public PdfPrintAdapter(Context context, NoteEntity note) {
        this.context = context;
        this.note = note;
    }

    @Override
    public void onFinish() {
        try {
            // If onLayout never ran, pdfDocument is null; the resulting exception is logged and
            // super.onFinish still runs.
            this.pdfDocument.close();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        super.onFinish();
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        // Respond to cancellation request
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        // Each layout pass builds a fresh document for the new attributes, because the page size
        // can change between passes; the old one is closed first.
        if (this.pdfDocument != null) {
            try {
                this.pdfDocument.close();
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
        this.pdfDocument = new PrintedPdfDocument(this.context, newAttributes);
        AsyncTaskRunner.run(new BackgroundTask<PdfDocument>() {
            @Override
            public PdfDocument call() {
                PrintAttributes.MediaSize mediaSize = newAttributes.getMediaSize();
                PrintAttributes.Resolution resolution = newAttributes.getResolution();
                PrintAttributes.Margins margins = newAttributes.getMinMargins();
                // The media size is given in mils; for example, a width of 8500 mils divided by
                // this factor and truncated gives 816.
                int width = (int) (mediaSize.getWidthMils() / 10.416665354331);
                int height = (int) (mediaSize.getHeightMils() / 10.416665354331);
                AppLog.logMessage("ExtendedPrintAdapter", "page width is " + width + ", height is " + height);
                PdfPageConfig pageConfig = new PdfPageConfig();
                pageConfig.setWidth(width);
                pageConfig.setHeight(height);
                // The margin is one twelfth of the shorter side, so an 816 by 1056 page gets a 68
                // unit margin.
                pageConfig.setMargin(Math.min(width, height) / 12);
                pageConfig.setFontSize(16);
                PdfGenerator.writeNotesByVersion(context, pdfDocument, pageConfig, SortField.NONE, note);
                // The task returns the same document the field refers to, and finishLayout counts
                // its pages.
                return pdfDocument;
            }
        }, new TaskCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(Object result) {
                finishLayout((PdfDocument)result);
            }

            public void finishLayout(PdfDocument pdfDocument) {
                List<PdfDocument.PageInfo> pageInfos = pdfDocument.getPages();

                // The note identifier becomes the print document name, and the page count is the
                // number of pages the generator added.
                PrintDocumentInfo printDocumentInfo = new PrintDocumentInfo.Builder(note.getIdentifier())
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(pageInfos.size())
                        .build();
                // Passing true tells the framework the layout has changed, so it asks for the
                // content to be written again.
                callback.onLayoutFinished(printDocumentInfo, true);
            }
        });
    }

    @Override
    public void onWrite(final PageRange[] pages, final ParcelFileDescriptor destination, final CancellationSignal cancellationSignal, final WriteResultCallback callback) {
        // The whole document is written whatever page ranges were requested, and those ranges are
        // then reported back as written.
        try (FileOutputStream fos = new FileOutputStream(destination.getFileDescriptor())) {
            this.pdfDocument.writeTo(fos);
        } catch (Exception e) {
            // Only the exception's message reaches the framework; after a failure, onWriteFinished
            // is not called.
            callback.onWriteFailed(e.getMessage());
            return;
        }
        callback.onWriteFinished(pages);
    }

}
