/*
 * Shows a full-screen popup that previews a file, choosing the view from the MIME type. Images go
 * to a zoomable view loaded by Glide, MP4 and 3GPP videos to a VideoView, and audio to a
 * MediaPlayer behind a card with name and size. Text and JSON become scrollable selectable text,
 * and everything else becomes a card with an open button. The constructor configures the window,
 * builds one view and hands it to setContentView, which makes a tap on the content dismiss the
 * popup and registers the popup for layout callbacks. Playback is tied to the view's attach and
 * detach, so it lasts only while the popup is on screen.
 */
package app.popup;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.AppCompatTextView;

import com.telvira.android.R;
import com.telvira.android.export.TextFileIo;
import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.github.chrisbanes.photoview.OnOutsidePhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.util.Locale;

import app.log.AppLog;

import org.apache.commons.lang3.StringUtils;

import app.notes.text.ThemeUtils;

import app.util.DeviceUtils;
import app.util.DrawableHelper;
import app.util.IntentUtils;

import app.base.BasePopupWindow;

/**
 * file preview popup.
 */
public class FilePreviewPopup extends BasePopupWindow {

    /**
     * Window settings come first, then the content view is built last, so the view is attached to
     * a window that is already full-size, focusable and transparent.
     */
    public FilePreviewPopup(Context context, File file, String mimeType) {
        super(context);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Focusable lets the popup receive key events, such as back, instead of the window beneath
        // it.
        setFocusable(true);
        applyBlurEffect(context);
        // Dismissal resets state that may have been set on the host activity's window while the
        // popup was shown.
        setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // SDK_INT above R means API 31 or later, where View.setRenderEffect exists; a
                // non-Activity context has no window to reset, so it is skipped.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R && context instanceof Activity) {
                    ((Activity)context).getWindow().getDecorView().setRenderEffect(null);
                }
            }
        });
        // Any exception from a view builder, such as a file that cannot be read, is logged and
        // swallowed here rather than propagating out of the constructor.
        try {
            // Matching is a case-insensitive prefix test, checked top to bottom. For example,
            // "IMAGE/png" takes the image branch, while "video/webm" matches neither video branch
            // and falls through to the document view. A null mimeType matches nothing, because
            // StringUtils returns false for null, so it also gets the document view.
            if(StringUtils.startsWithIgnoreCase(mimeType, "image")) {
                setContentView(createImageView(context, file));
            } else if(StringUtils.startsWithIgnoreCase(mimeType, "video/mp4")) {
                setContentView(createVideoView(context, file));
            } else if(StringUtils.startsWithIgnoreCase(mimeType, "video/3gpp")) {
                setContentView(createVideoView(context, file));
            } else if(StringUtils.startsWithIgnoreCase(mimeType, "audio")) {
                setContentView(createAudioView(context, file));
            } else if(StringUtils.startsWithIgnoreCase(mimeType, "text")) {
                setContentView(createTextView(context, file));
            } else if(StringUtils.startsWithIgnoreCase(mimeType, "application/json")) {
                setContentView(createTextView(context, file));
            } else if(StringUtils.startsWithIgnoreCase(mimeType, "application/pdf")) {
                setContentView(createDocumentView(context, file));
            } else if(StringUtils.startsWithIgnoreCase(mimeType, "application/zip")) {
                setContentView(createDocumentView(context, file));
            } else {
                setContentView(createDocumentView(context, file));
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Builds a centered card with a music icon, the file name and its size, and plays the file
     * with a MediaPlayer that is prepared on attach and released on detach.
     */
    private View createAudioView(Context context, File file) {
        int elevation = ThemeUtils.getDimenPixelSize(R.dimen.dialog_elevation);
        int colorSurface = ThemeUtils.getThemeValue(context, R.attr.colorSurface);
        int radius = ThemeUtils.getDimenPixelSize(R.dimen.dialog_radius);
        int padding = ThemeUtils.getDimenPixelSize(R.dimen.dp_12);
        // The icon is tinted with the accent color and sized to dp_36 before it is placed above
        // the title as a top compound drawable.
        Drawable drawable = DrawableHelper.createTintedDrawable(context, R.drawable.ic_music, ThemeUtils.getThemeValue(context, androidx.biometric.R.attr.colorAccent), ThemeUtils.getDimenPixelSize(R.dimen.dp_36));
        AppCompatTextView titleView = new AppCompatTextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setCompoundDrawablesRelative(null, drawable, null, null);
        // Double padding separates the icon from the file name below it.
        titleView.setCompoundDrawablePadding(padding * 2);
        titleView.setElevation(elevation);
        titleView.setTextIsSelectable(true);
        titleView.setTextColor(ThemeUtils.getThemeValue(context, R.attr.textColorPrimary));
        titleView.setText(file.getName(), TextView.BufferType.SPANNABLE);
        TextView subtitleView = new AppCompatTextView(context);
        // Integer division: with a padding of 36 px the subtitle gets 6 px of top space, and any
        // padding under 6 px gives 0.
        subtitleView.setPaddingRelative(0, padding / 6, 0, 0);
        subtitleView.setTextColor(ThemeUtils.getThemeValue(context, R.attr.textColorTertiary));
        // formatFileSize gives a locale-aware size string that is then upper-cased. File.length()
        // returns 0 for a missing file, so a missing file shows a zero size rather than failing.
        subtitleView.setText(Formatter.formatFileSize(context, file.length()).toUpperCase(Locale.getDefault()), TextView.BufferType.SPANNABLE);
        LinearLayout layoutRoot = new LinearLayout(context);
        // The top padding (padding * 3) is larger than the others to leave room above the icon.
        layoutRoot.setPaddingRelative(padding * 2, padding * 3, padding * 2, padding * 2);
        layoutRoot.setBackground(createRoundedDrawable(colorSurface, radius));
        layoutRoot.setOrientation(LinearLayout.VERTICAL);
        layoutRoot.setGravity(Gravity.CENTER);
        layoutRoot.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layoutRoot.addView(subtitleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        RelativeLayout relativeLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams layoutParamsForLayoutRoot = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The side margin is padding * 2 in left-to-right layouts and padding * 8 in right-to-left
        // ones. For example, a padding of 36 px gives 72 px or 288 px on each side.
        layoutParamsForLayoutRoot.setMarginStart(padding * 2 * (DeviceUtils.isRtl(context)?4:1));
        layoutParamsForLayoutRoot.setMarginEnd(padding * 2 * (DeviceUtils.isRtl(context)?4:1));
        layoutParamsForLayoutRoot.addRule(RelativeLayout.CENTER_IN_PARENT);
        relativeLayout.addView(layoutRoot, layoutParamsForLayoutRoot);

        // Created GONE, so this button is neither shown nor clickable in the audio layout unless
        // its visibility is changed; its click hands the file to IntentUtils.viewFile.
        ImageView closeView = new ImageView(context);
        closeView.setVisibility(View.GONE);
        closeView.setPaddingRelative(padding, padding, padding, padding);
        closeView.setBackgroundResource(R.drawable.selector_button_with_icon);
        closeView.setImageTintList(ColorStateList.valueOf(ThemeUtils.getThemeValue(context, androidx.biometric.R.attr.colorAccent)));
        closeView.setImageResource(R.drawable.ic_open);
        closeView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtils.viewFile(context, file);
            }
        });
        RelativeLayout.LayoutParams layoutParamsForCloseView = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsForCloseView.setMarginStart(padding * 2);
        layoutParamsForCloseView.setMarginEnd(padding * 2);
        layoutParamsForCloseView.bottomMargin = padding * 4;
        layoutParamsForCloseView.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParamsForCloseView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        relativeLayout.addView(closeView, layoutParamsForCloseView);

        // One player per built view; it receives no data source until the layout is attached to a
        // window.
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

            }
        });
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener after an error.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return true;
            }
        });
        // Attach and detach bracket playback, so showing the popup starts the audio and dismissing
        // it stops the audio.
        relativeLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                try {
                    mediaPlayer.setDataSource(file.getAbsolutePath());
                    // prepare() runs synchronously on the thread that attaches the view. Playback
                    // itself is started by the prepared listener above, not by this call.
                    mediaPlayer.prepare();
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                try {
                    // stop() can throw when the player never reached a stoppable state, for
                    // example after a failed prepare; the finally block releases it in either
                    // case.
                    mediaPlayer.stop();
                } catch (Exception e) {
                    AppLog.logException(e);
                } finally {
                    mediaPlayer.release();
                }
            }
        });
        return relativeLayout;
    }

    /**
     * Same name-and-size card as the audio view but with an attachment icon and no playback; the
     * button below it hands the file to IntentUtils.viewFile.
     */
    private View createDocumentView(Context context, File file) {
        int elevation = ThemeUtils.getDimenPixelSize(R.dimen.dialog_elevation);
        int colorSurface = ThemeUtils.getThemeValue(context, R.attr.colorSurface);
        int radius = ThemeUtils.getDimenPixelSize(R.dimen.dialog_radius);
        int padding = ThemeUtils.getDimenPixelSize(R.dimen.dp_12);
        Drawable drawable = DrawableHelper.createTintedDrawable(context, R.drawable.ic_attach, ThemeUtils.getThemeValue(context, androidx.biometric.R.attr.colorAccent), ThemeUtils.getDimenPixelSize(R.dimen.dp_36));
        AppCompatTextView titleView = new AppCompatTextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setCompoundDrawablesRelative(null, drawable, null, null);
        titleView.setCompoundDrawablePadding(padding * 2);
        titleView.setElevation(elevation);
        titleView.setTextIsSelectable(true);
        titleView.setTextColor(ThemeUtils.getThemeValue(context, R.attr.textColorPrimary));
        titleView.setText(file.getName(), TextView.BufferType.SPANNABLE);
        TextView subtitleView = new AppCompatTextView(context);
        subtitleView.setPaddingRelative(0, padding / 6, 0, 0);
        subtitleView.setTextColor(ThemeUtils.getThemeValue(context, R.attr.textColorTertiary));
        subtitleView.setText(Formatter.formatFileSize(context, file.length()).toUpperCase(Locale.getDefault()), TextView.BufferType.SPANNABLE);
        LinearLayout layoutRoot = new LinearLayout(context);
        layoutRoot.setPaddingRelative(padding * 2, padding * 3, padding * 2, padding * 2);
        layoutRoot.setBackground(createRoundedDrawable(colorSurface, radius));
        layoutRoot.setOrientation(LinearLayout.VERTICAL);
        layoutRoot.setGravity(Gravity.CENTER);
        layoutRoot.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layoutRoot.addView(subtitleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        RelativeLayout relativeLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams layoutParamsForLayoutRoot = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Uses the same margins as the audio card: padding * 2 per side, or four times that in
        // right-to-left layouts.
        layoutParamsForLayoutRoot.setMarginStart(padding * 2 * (DeviceUtils.isRtl(context)?4:1));
        layoutParamsForLayoutRoot.setMarginEnd(padding * 2 * (DeviceUtils.isRtl(context)?4:1));
        layoutParamsForLayoutRoot.addRule(RelativeLayout.CENTER_IN_PARENT);
        relativeLayout.addView(layoutRoot, layoutParamsForLayoutRoot);

        ImageView closeView = new ImageView(context);
        // This is the only builder that makes its button VISIBLE, so the document preview is the
        // one that offers opening the file elsewhere.
        closeView.setVisibility(View.VISIBLE);
        closeView.setPaddingRelative(padding, padding, padding, padding);
        closeView.setBackgroundResource(R.drawable.selector_button_with_icon);
        closeView.setImageTintList(ColorStateList.valueOf(ThemeUtils.getThemeValue(context, androidx.biometric.R.attr.colorAccent)));
        closeView.setImageResource(R.drawable.ic_open);
        closeView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtils.viewFile(context, file);
            }
        });
        RelativeLayout.LayoutParams layoutParamsForCloseView = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsForCloseView.setMarginStart(padding * 2);
        layoutParamsForCloseView.setMarginEnd(padding * 2);
        // The bottom margin of padding * 4 lifts the button off the screen edge, below the
        // centered card.
        layoutParamsForCloseView.bottomMargin = padding * 4;
        layoutParamsForCloseView.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParamsForCloseView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        relativeLayout.addView(closeView, layoutParamsForCloseView);

        return relativeLayout;
    }

    /**
     * A PhotoView fills the popup and Glide loads the file into it, scaled to fit with rounded
     * corners.
     */
    private View createImageView(Context context, File file) {
        PhotoView photoView = new PhotoView(context);
        photoView.setZoomable(true);
        // Pinch zoom ranges from the fitted size (1x) up to 5x.
        photoView.setMinimumScale(1f);
        photoView.setMaximumScale(5f);
        photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Only taps outside the drawn image dismiss here; taps on the image itself are handled by
        // PhotoView.
        photoView.setOnOutsidePhotoTapListener(new OnOutsidePhotoTapListener() {
            @Override
            public void onOutsidePhotoTap(ImageView imageView) {
                dismiss();
            }
        });
        // centerInside scales the bitmap to fit before RoundedCorners runs, so the radius applies
        // to the corners of the scaled image.
        RequestOptions options = new RequestOptions().centerInside().transform(new RoundedCorners(context.getResources().getDimensionPixelSize(R.dimen.dialog_radius)));
        // Glide.with(photoView) ties the request to the view, and the load runs asynchronously;
        // the zoom_in animation plays when the image appears.
        Glide.with(photoView).load(file).transition(GenericTransitionOptions.with(R.anim.zoom_in)).apply(options).into(photoView);
        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.addView(photoView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Padding is read straight from resources here rather than through ThemeUtils.
        int padding = context.getResources().getDimensionPixelSize(R.dimen.dp_12);
        ImageView closeView = new ImageView(context);
        closeView.setVisibility(View.GONE);
        closeView.setPaddingRelative(padding, padding, padding, padding);
        closeView.setBackgroundResource(R.drawable.selector_button_with_icon);
        closeView.setImageTintList(ColorStateList.valueOf(ThemeUtils.getThemeValue(context, androidx.biometric.R.attr.colorAccent)));
        // Created GONE like the other hidden buttons; a click hands the file to
        // IntentUtils.shareFile.
        closeView.setImageResource(R.drawable.ic_share);
        closeView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtils.shareFile(context, file);
            }
        });
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = padding * 4;
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        relativeLayout.addView(closeView, layoutParams);
        return relativeLayout;
    }

    /**
     * Reads the whole file into a selectable TextView inside a vertical ScrollView that fills the
     * popup.
     */
    private View createTextView(Context context, File file) {
        int padding = ThemeUtils.getDimenPixelSize(R.dimen.dp_12);
        TextView textView = new AppCompatTextView(context);
        // The bottom padding of padding * 6 is the largest, so the end of the text stays clear of
        // the button area at the bottom.
        textView.setPaddingRelative(padding * 2, padding * 2, padding * 2, padding * 6);
        textView.setTextIsSelectable(true);
        textView.setTextColor(ThemeUtils.getThemeValue(context, R.attr.textColorPrimary));
        // The file is read when the view is built, on the constructor's thread, and its full
        // contents are held in the view.
        textView.setText(TextFileIo.readFileWithCharset(file), TextView.BufferType.SPANNABLE);
        // Together with fillViewport, this centers short text vertically in the full height, while
        // longer text simply scrolls.
        textView.setGravity(Gravity.CENTER_VERTICAL);
        ScrollView scrollView = new ScrollView(context);
        scrollView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        scrollView.setHorizontalScrollBarEnabled(false);
        // Stretches the TextView to at least the viewport height, which the CENTER_VERTICAL
        // gravity above relies on.
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.addView(textView);
        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.addView(scrollView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView closeView = new ImageView(context);
        closeView.setVisibility(View.GONE);
        closeView.setPaddingRelative(padding, padding, padding, padding);
        closeView.setBackgroundResource(R.drawable.selector_button_with_icon);
        closeView.setImageTintList(ColorStateList.valueOf(ThemeUtils.getThemeValue(context, androidx.biometric.R.attr.colorAccent)));
        closeView.setImageResource(R.drawable.ic_share);
        closeView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtils.shareFile(context, file);
            }
        });
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMarginStart(padding * 2);
        layoutParams.setMarginEnd(padding * 2);
        layoutParams.bottomMargin = padding * 4;
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        relativeLayout.addView(closeView, layoutParams);
        return relativeLayout;
    }

    /**
     * A VideoView fills the popup; its path is set on attach so playback starts only once the view
     * is in a window.
     */
    private View createVideoView(Context context, File file) {
        VideoView videoView = new VideoView(context);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback starts as soon as the video is prepared, with no user action.
                videoView.start();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, which stops the completion listener
                // from also firing after an error.
                mp.release();
                return true;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        // The padding is used only for the hidden share button below.
        int padding = context.getResources().getDimensionPixelSize(R.dimen.dp_12);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.addView(videoView, layoutParams);

        ImageView closeView = new ImageView(context);
        closeView.setVisibility(View.GONE);
        closeView.setPaddingRelative(padding, padding, padding, padding);
        closeView.setBackgroundResource(R.drawable.selector_button_with_icon);
        closeView.setImageTintList(ColorStateList.valueOf(ThemeUtils.getThemeValue(context, androidx.biometric.R.attr.colorAccent)));
        closeView.setImageResource(R.drawable.ic_share);
        closeView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtils.shareFile(context, file);
            }
        });
        RelativeLayout.LayoutParams layoutParamsForCloseView = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsForCloseView.bottomMargin = padding * 4;
        layoutParamsForCloseView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParamsForCloseView.addRule(RelativeLayout.CENTER_HORIZONTAL);
        relativeLayout.addView(closeView, layoutParamsForCloseView);
        // Setting the path on attach and stopping on detach keeps decoding bounded by the popup's
        // visible lifetime.
        relativeLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                try {
                    // setVideoPath starts asynchronous preparation; the prepared listener above
                    // then starts playback.
                    videoView.setVideoPath(file.getAbsolutePath());
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                try {
                    // stopPlayback is wrapped because the player may already be in an unusable
                    // state after the error or completion listeners run.
                    videoView.stopPlayback();
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        });
        return relativeLayout;
    }

    /**
     * The layout listener is removed before super.dismiss() so that no further onGlobalLayout call
     * resizes or updates a dismissed window.
     */
    @Override
    public void dismiss() {
        getContentView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.dismiss();
    }

    @Override
    public void onGlobalLayout() {
        // Compares the inherited orientation field with the current configuration. When they
        // match, the window parameters are rewritten; otherwise only the popup size is updated.
        if (orientation == getContentView().getResources().getConfiguration().orientation) {
            final View contentView = getContentView();
            // The root view is the popup's own window view, whose layout params are
            // WindowManager.LayoutParams, so the cast on the next lines relies on that.
            final View parent = (ViewGroup) contentView.getRootView();
            try {
                Resources resources = contentView.getResources();
                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                WindowManager.LayoutParams parms = (WindowManager.LayoutParams) parent.getLayoutParams();
                parms.alpha = 1.0f;
                parms.dimAmount = 0.4f;
                // Assigning flags replaces every other window flag, leaving only FLAG_DIM_BEHIND,
                // which makes the 0.4 dimAmount darken the screen behind the popup.
                parms.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                parms.gravity = Gravity.CENTER;
                // The window is sized to the full display in pixels, for example 1080 by 2400 on
                // such a screen.
                parms.width = displayMetrics.widthPixels;
                parms.height = displayMetrics.heightPixels;
                WindowManager wm = (WindowManager) contentView.getContext().getSystemService(Context.WINDOW_SERVICE);
                // updateViewLayout applies the new params to the window that is already showing,
                // without re-adding it.
                wm.updateViewLayout(parent, parms);
            } catch (Exception ignored) {
                AppLog.logException(ignored);
            }
        } else {
            // When the orientation differs, the popup is resized to the new display metrics; if
            // that update fails, the popup dismisses itself.
            try {
                DisplayMetrics displayMetrics = getContentView().getResources().getDisplayMetrics();
                update(displayMetrics.widthPixels, displayMetrics.heightPixels);
            } catch (Exception e) {
                dismiss();
            }
        }
    }

    /**
     * Every content view passes through here, so each preview type gets the same tap-to-dismiss
     * and layout hook.
     */
    @Override
    public void setContentView(View contentView) {
        super.setContentView(contentView);
        // fitsSystemWindows makes the root view take system bar insets as padding, keeping content
        // off the status and navigation bars.
        contentView.setFitsSystemWindows(true);
        // A tap on empty content area dismisses; child views with their own click listeners, such
        // as the buttons, handle their own taps.
        contentView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Registering after super.setContentView pairs with the removal in dismiss(), which reads
        // the same view back through getContentView().
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

}
