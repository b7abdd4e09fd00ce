/*
 * Shows a note as a styled card in a bottom sheet, with date, weekday and content including
 * attachments, and can save the card as a JPEG in the shared image collection. Saving runs in
 * three steps. onStart zeroes the card's margins and draws its parent into the snapshot field on
 * the UI thread. doInBackground writes that bitmap into a new MediaStore entry, and onResult
 * restores the margins and opens an ExportDialog for the returned URI. The snapshot field is the
 * only hand-off between the steps, so the background step relies on onStart having run first.
 * setNote must be called before the dialog is created.
 */
package app.dialog;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.base.BaseBottomSheetDialog;
import app.editor.CardDimensions;
import app.log.AppLog;
import app.notes.text.NoteActions;
import app.settings.PermissionHelper;
import app.task.AsyncTaskRunner;
import app.task.BackgroundTask;
import app.task.TaskCallback;
import app.paint.TextPaintUtils;
import app.util.CardViewHelper;
import app.util.FileNameUtils;
import app.util2.DateFormatUtils;

import com.telvira.android.R;
import com.telvira.android.attachment.AttachmentDetector;
import com.telvira.android.entity.NoteEntity;
import com.telvira.android.export.ImageGenerator;

import java.io.OutputStream;

public class NoteCardDialog extends BaseBottomSheetDialog {

    private ImageView saveButton;
    private TextView titleView;
    private TextView dateView;
    private TextView weekView;
    private TextView contentView;
    private CardView cardView;
    private NoteEntity note;
    private Bitmap snapshot;

    public NoteCardDialog(Context context) {
        super(context);
    }

    private void initViews() {
        titleView = findViewById(R.id.tv_title);
        titleView.setText(getString2(R.string.note_card));

        saveButton = findViewById(R.id.iv_primary_button);
        saveButton.setImageResource(R.drawable.ic_save);
        // Whether the save button is shown is decided once, when the views are built, from the
        // storage permissions held at that moment.
        saveButton.setVisibility(PermissionHelper.hasPermissions(context, PermissionHelper.getStoragePermissions()) ? View.VISIBLE : View.GONE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AsyncTaskRunner.execute(new BackgroundTask<Uri>() {
                    @Override
                    public Uri doInBackground() {
                        // The entry gets a generated .jpeg display name and is written at JPEG
                        // quality 90; a write failure is logged and the URI is still returned.
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, FileNameUtils.generateFileName("jpeg"));
                        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                        ContentResolver resolver = context.getContentResolver();
                        Uri photoUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                        try (OutputStream outputStream = resolver.openOutputStream(photoUri)) {
                            snapshot.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        return photoUri;
                    }
                }, new TaskCallback<Uri>() {
                    @Override
                    public void onStart() {
                        CardViewHelper.applyCardMargins(cardView, 0, 0, 0, 0, 0);
                        // The card's parent is measured with the zeroed margins and drawn here, on
                        // the UI thread; the task only writes the pixels.
                        View parent = (View) cardView.getParent();
                        // Width is fixed to the parent's current width while height is
                        // UNSPECIFIED, so the parent measures to its full content height and a
                        // long note yields a bitmap taller than the visible sheet.
                        parent.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        snapshot = ImageGenerator.drawViewToBitmap(parent);
                    }

                    @Override
                    public void onResult(Uri uri) {
                        showSaveDialog(uri);
                    }

                    public void showSaveDialog(Uri uri) {
                        int margin24 = getResources().getDimensionPixelSize(R.dimen.dp_24);
                        CardDimensions cardDimensions = CardDimensions.getInstance();
                        // Puts back the item radius and the 24dp values that onStart zeroed,
                        // before the export dialog appears over the sheet.
                        CardViewHelper.applyCardMargins(cardView, cardDimensions.getItemRadius(), margin24, margin24, margin24, 0);
                        ExportDialog dialog = new ExportDialog(context);
                        dialog.setTitle(getString2(R.string.save_to_gallery));
                        dialog.setUri(uri);
                        dialog.show();
                    }
                });
            }
        });

        cardView = findViewById(R.id.card_view);

        dateView = findViewById(R.id.tv_date);
        dateView.setText(DateFormatUtils.formatDate(1, note.getCreationDate()));

        weekView = findViewById(R.id.tv_week);
        // The EEEE pattern gives the full weekday name of the creation date, for example Monday in
        // an English locale.
        weekView.setText(DateFormatUtils.formatWithPattern(note.getCreationDate(), "EEEE"));

        contentView = findViewById(R.id.tv_content);
        contentView.setText(NoteActions.loadEditable(note), TextView.BufferType.EDITABLE);
        // Posting with no delay lets the paint setup and attachment scan run after the editable
        // text is set and the current pass has finished; the view is then invalidated so it
        // redraws.
        contentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                TextPaintUtils.configure(contentView.getPaint());
                AttachmentDetector detector = new AttachmentDetector(note);
                detector.refreshAndInvalidate(contentView);
            }
        }, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_note_card);
        // initViews reads the note, so without a note the exception is logged here and the views
        // after that point stay unbound.
        try {
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The card style is applied again every time the window gains focus, not just the first
        // time.
        if (hasFocus) {
            CardDimensions cardDimensions = CardDimensions.getInstance();
            CardViewHelper.bindCardStyleWithFlag(cardView, cardDimensions, true);
        }
    }

    public void setNote(NoteEntity note) {
        this.note = note;
    }

}
