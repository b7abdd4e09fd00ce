/*
 * Shows the result of an export for the Uri given through setUri, which must be called before the
 * dialog is shown because onCreate and focus changes both read it. onCreate inflates the layout
 * and initViews binds the views, then calls loadPreview. loadPreview looks up the MIME type
 * through the ContentResolver. An image is previewed with Glide, other content Uris show their
 * name and size with a success icon, and an empty file shows an error icon with the Open button
 * disabled. For non-image types, onWindowFocusChanged bounces the icon into view the first time
 * focus arrives.
 */
package app.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.telvira.android.R;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import app.animation.AnimationUtils;
import app.base.BaseDialog;
import app.log.AppLog;
import app.notes.text.ThemeUtils;
import app.util.DrawableHelper;
import app.util.IntentUtils;

public class ExportDialog extends BaseDialog {

    private ImageView imageView;
    private TextView nameView;
    private TextView sizeView;
    private TextView titleView;
    private TextView negativeButton;
    private TextView positiveButton;
    private Uri uri;
    /**
     * Set when the bounce animation starts, so a later focus gain does not replay it.
     */
    private boolean animationStarted;

    public ExportDialog(Context context) {
        super(context);
        this.setFocusable2(false);
        // Touching outside does not close the dialog; only the Close button or a dismiss from
        // loadPreview does.
        this.setCanceledOnTouchOutside(false);
    }

    private void initViews() {
        titleView = findViewById(R.id.tv_title);
        // The inherited title field is used when set; otherwise the default export heading is
        // shown.
        titleView.setText(TextUtils.isEmpty(title) ? getStringById(R.string.export_notes) : title);

        imageView = findViewById(R.id.iv_content);
        // The preview, the file name and the Open button all open the same uri through
        // IntentUtils.viewUri.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtils.viewUri(context, uri);
            }
        });

        nameView = findViewById(R.id.tv_name);
        nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtils.viewUri(context, uri);
            }
        });

        sizeView = findViewById(R.id.tv_size);

        positiveButton = findViewById(R.id.button_positive);
        positiveButton.setText(getStringById(R.string.open));
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtils.viewUri(context, uri);
            }
        });

        negativeButton = findViewById(R.id.button_negative);
        negativeButton.setText(getStringById(R.string.close));
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // This must run last, because loadPreview writes to imageView, nameView, sizeView and
        // positiveButton, which are bound above.
        loadPreview(context, uri);
    }

    /**
     * Chooses the presentation by MIME type: an unknown type dismisses the dialog, an image type
     * gets a Glide preview, and any other type is handled only for content scheme Uris.
     */
    private void loadPreview(Context context, Uri uri) {
        ContentResolver cr = context.getContentResolver();
        String type = cr.getType(uri);
        // A Uri whose type cannot be resolved has nothing to show, so the dialog closes at once.
        if (TextUtils.isEmpty(type)) {
            dismiss();
        } else if (StringUtils.containsIgnoreCase(type, "image")) {
            // try-with-resources closes the descriptor after the size check; a failure to open it
            // is only logged, and the dialog keeps its default layout.
            try (ParcelFileDescriptor pfd = cr.openFileDescriptor(uri, "r")) {
                // getStatSize returns -1 when the size is unknown, so only a size of 0 is
                // treated as an empty file.
                if (pfd.getStatSize() != 0) {
                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                    // Limits the decoded image to the screen width and a third of the screen
                    // height. For example, a 1080x2340 display gives 1080x780, and centerInside
                    // scales a larger image down to fit that box.
                    RequestOptions io = RequestOptions.centerInsideTransform().override(dm.widthPixels, dm.heightPixels / 3);
                    Glide.with(imageView).load(uri).apply(io).transition(DrawableTransitionOptions.withCrossFade()).into(imageView);
                } else {
                    // An empty export is removed and shown as failed
                    try {
                        cr.delete(uri, null, null);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    } finally {
                        // Because this runs in finally, the error icon and the disabled Open
                        // button are applied even when the delete throws.
                        imageView.setImageDrawable(DrawableHelper.createTintedIconDrawable(context, R.drawable.ic_image_error, ThemeUtils.getThemeValue(context, R.attr.separatorOnSurface)));
                        positiveButton.setEnabled(false);
                    }
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
        } else {
            // file scheme Uris and schemes other than content fall through here with no name, size
            // or icon set.
            if (!SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
                if (SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
                    try (ParcelFileDescriptor pfd = cr.openFileDescriptor(uri, "r")) {
                        if (pfd.getStatSize() != 0) {
                            DocumentFile df = DocumentFile.fromSingleUri(context, uri);
                            nameView.setText(df.getName());
                            nameView.setVisibility(View.VISIBLE);
                            // The formatted size is uppercased in the default locale, so "1.2 kB"
                            // is shown as "1.2 KB".
                            sizeView.setText(Formatter.formatFileSize(context, df.length()).toUpperCase(Locale.getDefault()));

                            sizeView.setVisibility(View.VISIBLE);
                            imageView.setImageDrawable(DrawableHelper.createTintedIconDrawable(context, R.drawable.ic_okay, ThemeUtils.getThemeValue(context, androidx.biometric.R.attr.colorAccent)));
                        } else {
                            // A zero-length non-image export shows an error icon and disables
                            // Open, but unlike the image branch it is not deleted.
                            imageView.setImageDrawable(DrawableHelper.createTintedIconDrawable(context, R.drawable.ic_error, ThemeUtils.getThemeValue(context, androidx.biometric.R.attr.colorAccent)));
                            positiveButton.setEnabled(false);
                        }
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_export);
        // A failure while binding views is logged, so the dialog still appears with its raw
        // layout.
        try {
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Repeats the MIME lookup from loadPreview: an unknown type or an image type gets no
            // bounce, since those branches show a dismissal or a Glide preview instead of the
            // icon.
            String type = context.getContentResolver().getType(uri);
            if (TextUtils.isEmpty(type)) {
                return;
            }
            if (StringUtils.containsIgnoreCase(type, "image")) {
                return;
            }
            if (!animationStarted && imageView.getVisibility() == View.VISIBLE) {
                // Scales the icon from 0 to full size with a bounce interpolator. The listener
                // records the start so that the check above blocks repeats.
                AnimationUtils.scaleWithListener(imageView, 0f, 1f, new BounceInterpolator(), 1000, 0, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        animationStarted = true;
                    }
                });
            }
        }
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    /**
     * Both scheme constants are compared with equalsIgnoreCase, so "CONTENT" matches as well.
     */
    private static final String SCHEME_FILE = "file";
    private static final String SCHEME_CONTENT = "content";
}
