package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvira.android.R;
import com.telvira.android.widget.ExtendedWidgetWithName;
import com.telvira.android.widget.ExtendedWidgetWithoutName;

import app.base.BaseBottomSheetDialog;
import app.log.AppLog;
import app.notes.text.ThemeUtils;
import app.util.AppWidgetHelper;
import app.util.DrawableHelper;

public class WidgetDialog extends BaseBottomSheetDialog {

    public WidgetDialog(Context context) {
        super(context);
    }

    private void initViews() {
        TextView titleView = findViewById(R.id.tv_title);
        titleView.setText(R.string.widgets);
        TextView subtitleView = findViewById(R.id.tv_subtitle);
        subtitleView.setVisibility(View.VISIBLE);
        subtitleView.setText(R.string.tap_widget_to_add_to_home_screen);
        // Each setup call receives the dialog's context, which its click listener keeps for the
        // pin request.
        setupNamedWidget(context, findViewById(R.id.layout_widget_with_name));
        setupUnnamedWidget(context, findViewById(R.id.layout_widget_without_name));
    }

    private void setupNamedWidget(final Context context, View view) {
        // The same value 245 is passed to getThemeColorWithAlpha for every background and icon
        // color in both previews. Changing it in one place leaves the two previews out of step.
        int widgetBackgroundColor = ThemeUtils.getThemeColorWithAlpha(context, 245, R.attr.colorSurface);
        view.findViewById(R.id.widget_container).setBackgroundColor(widgetBackgroundColor);
        // Only the named variant has a divider, colored with the theme's highlight attribute.
        int horizontalLineColor = ThemeUtils.getThemeValue(context, R.attr.colorControlHighlight);
        view.findViewById(R.id.horizontal_line).setBackgroundColor(horizontalLineColor);

        int iconColor = ThemeUtils.getThemeColorWithAlpha(context, 245, R.attr.textColorPrimary);
        TextView addNoteButton = view.findViewById(R.id.tv_title);
        // A transparent background lets the container color show through each control in the
        // preview.
        addNoteButton.setBackground(new ColorDrawable(Color.TRANSPARENT));
        addNoteButton.setTextColor(iconColor);

        ImageView takeVideoButton = view.findViewById(R.id.iv_video);
        takeVideoButton.setBackground(new ColorDrawable(Color.TRANSPARENT));
        takeVideoButton.setImageDrawable(DrawableHelper.createTintedIconDrawable(context, R.drawable.ic_take_video, iconColor));
        // A non-clickable icon does not consume the tap, so the whole preview behaves as a single
        // button.
        takeVideoButton.setClickable(false);

        ImageView takePhotoButton = view.findViewById(R.id.iv_photo);
        takePhotoButton.setBackground(new ColorDrawable(Color.TRANSPARENT));
        takePhotoButton.setImageDrawable(DrawableHelper.createTintedIconDrawable(context, R.drawable.ic_take_photo, iconColor));
        takePhotoButton.setClickable(false);

        ImageView recordAudioButton = view.findViewById(R.id.iv_audio);
        recordAudioButton.setBackground(new ColorDrawable(Color.TRANSPARENT));
        recordAudioButton.setImageDrawable(DrawableHelper.createTintedIconDrawable(context, R.drawable.ic_record_audio, iconColor));
        recordAudioButton.setClickable(false);

        ImageView drawButton = view.findViewById(R.id.iv_sketch);
        drawButton.setBackground(new ColorDrawable(Color.TRANSPARENT));
        drawButton.setImageDrawable(DrawableHelper.createTintedIconDrawable(context, R.drawable.ic_sketch, iconColor));
        drawButton.setClickable(false);

        ImageView addAttachmentButton = view.findViewById(R.id.iv_attachments);
        addAttachmentButton.setBackground(new ColorDrawable(Color.TRANSPARENT));
        addAttachmentButton.setImageDrawable(DrawableHelper.createTintedIconDrawable(context, R.drawable.ic_attach, iconColor));
        addAttachmentButton.setClickable(false);

        ImageView addTextButton = view.findViewById(R.id.iv_text);
        addTextButton.setBackground(new ColorDrawable(Color.TRANSPARENT));
        addTextButton.setImageDrawable(DrawableHelper.createTintedIconDrawable(context, R.drawable.ic_text, iconColor));
        addTextButton.setClickable(false);

        // The listener is on the preview root, so a tap anywhere requests a pin of
        // ExtendedWidgetWithName. Handling a launcher without pin support is left to
        // AppWidgetHelper.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppWidgetHelper.requestPinAppWidget(context, ExtendedWidgetWithName.class);
            }
        });
    }

    /**
     * Mirrors setupNamedWidget, except that no title or divider is styled and the icons take the
     * accent color.
     */
    private void setupUnnamedWidget(final Context context, View view) {
        int widgetBackgroundColor = ThemeUtils.getThemeColorWithAlpha(context, 245, R.attr.colorSurface);
        view.findViewById(R.id.widget_container).setBackgroundColor(widgetBackgroundColor);
        // Accent-tinted icons distinguish this variant from the named one, which uses the primary
        // text color.
        int iconColor = ThemeUtils.getThemeColorWithAlpha(context, 245, R.attr.colorAccent);
        ImageView takeVideoButton = view.findViewById(R.id.iv_video);
        takeVideoButton.setBackground(new ColorDrawable(Color.TRANSPARENT));
        takeVideoButton.setImageDrawable(DrawableHelper.createTintedIconDrawable(context, R.drawable.ic_take_video, iconColor));
        takeVideoButton.setClickable(false);

        ImageView takePhotoButton = view.findViewById(R.id.iv_photo);
        takePhotoButton.setBackground(new ColorDrawable(Color.TRANSPARENT));
        takePhotoButton.setImageDrawable(DrawableHelper.createTintedIconDrawable(context, R.drawable.ic_take_photo, iconColor));
        takePhotoButton.setClickable(false);

        ImageView recordAudioButton = view.findViewById(R.id.iv_audio);
        recordAudioButton.setBackground(new ColorDrawable(Color.TRANSPARENT));
        recordAudioButton.setImageDrawable(DrawableHelper.createTintedIconDrawable(context, R.drawable.ic_record_audio, iconColor));
        recordAudioButton.setClickable(false);

        ImageView drawButton = view.findViewById(R.id.iv_sketch);
        drawButton.setBackground(new ColorDrawable(Color.TRANSPARENT));
        drawButton.setImageDrawable(DrawableHelper.createTintedIconDrawable(context, R.drawable.ic_sketch, iconColor));
        drawButton.setClickable(false);

        ImageView addAttachmentButton = view.findViewById(R.id.iv_attachments);
        addAttachmentButton.setBackground(new ColorDrawable(Color.TRANSPARENT));
        addAttachmentButton.setImageDrawable(DrawableHelper.createTintedIconDrawable(context, R.drawable.ic_attach, iconColor));
        addAttachmentButton.setClickable(false);

        ImageView addTextButton = view.findViewById(R.id.iv_text);
        addTextButton.setBackground(new ColorDrawable(Color.TRANSPARENT));
        addTextButton.setImageDrawable(DrawableHelper.createTintedIconDrawable(context, R.drawable.ic_text, iconColor));
        addTextButton.setClickable(false);

        // A tap anywhere on this preview requests a pin of ExtendedWidgetWithoutName.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppWidgetHelper.requestPinAppWidget(context, ExtendedWidgetWithoutName.class);
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_widgets);
        // Errors while building either preview are logged, leaving the sheet open with whatever
        // was set up.
        try {
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
