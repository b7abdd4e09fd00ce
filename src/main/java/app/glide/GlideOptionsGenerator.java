/*
 * Builds Glide RequestOptions that size a local image file to a target width and a device limit.
 * createOptionsForView measures a TextView to get the target, and createOptions adds the limit
 * from getMaxTextureSize. createResizedOptions then reads the bounds through getImageBounds and
 * picks override dimensions. create instead keys the cache to a signature plus the file's time.
 * Every method is static and none shares state.
 */
package app.glide;

import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.Layout;
import android.widget.TextView;

import app.log.AppLog;
import app.settings.AppSettings;
import app.util.DeviceUtils;
import app.util2.EmptyUtils;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import com.telvira.android.R;

import java.io.File;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public abstract class GlideOptionsGenerator {
    /**
     * The argument is used as the target width, while the limit comes from an EGL query made on
     * every call.
     */
    public static RequestOptions createOptions(int maxTextureSize, String imagePath) {
        return createResizedOptions(getMaxTextureSize(), maxTextureSize, imagePath);
    }

    public static RequestOptions createOptionsForView(TextView rootView, String imagePath) {
        boolean enable = AppSettings.isEditorSmallImageEnabled();
        int maxTextureSize = getViewWidth(rootView);
        if (enable) {
            // For example, 1068 becomes 534, or 356 on a large screen.
            maxTextureSize = maxTextureSize / (DeviceUtils.isLargeScreen(rootView.getContext()) ? 3 : 2);
        }
        return createOptions(maxTextureSize, imagePath);
    }

    /**
     * Options keyed to the signature and the file's last-modified time (0 for a missing file),
     * with no size set.
     */
    public static RequestOptions create(Key signature, String imagePath) {
        // Rewriting the file changes its time, so the key changes and the image is loaded again
        // rather than served from the old cache entry.
        return new RequestOptions().signature(new ObjectKey(Arrays.asList(signature, new File(imagePath).lastModified())));
    }

    public static int getViewWidth(TextView rootView) {
        Layout layout = rootView.getLayout();
        int width = 0;
        if (EmptyUtils.isNull(layout)) {
            width = rootView.getWidth() - rootView.getPaddingLeft() - rootView.getPaddingRight();
        } else {
            width = layout.getWidth();
        }
        // Subtracts dp_2 twice (the shift doubles it), so a 1080 px layout with dp_2 at 6 px gives
        // 1068. Before layout, an unmeasured view can give 0 or less, which makes
        // createResizedOptions skip sizing.
        return width - (rootView.getResources().getDimensionPixelSize(R.dimen.dp_2) << 1);
    }

    public static RequestOptions createResizedOptions(int maxTextureSize, int targetTextureSize, String imagePath) {
        RequestOptions imageOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop();
        // A target of 0 or less, or empty bounds from a missing or undecodable file, leaves full
        // disk caching and center crop with no override size.
        if (targetTextureSize > 0) {
            Rect rect = getImageBounds(imagePath);
            AppLog.logMessage(GlideOptionsGenerator.class.getSimpleName(), "bounds is " + rect + ", texture maximum size is " + maxTextureSize);
            if (rect.isEmpty()) {
                return imageOptions;
            }
            if (Math.max(rect.width(), rect.height()) > maxTextureSize) {
                if (rect.width() > rect.height()) {
                    // Landscape: fit the target width, then shrink both sides if the height
                    // reaches the limit. With limit 4096 and target 1000, an 8000x2000 image gives
                    // override(1000, 250).
                    float factor = (float) targetTextureSize / (float) rect.width() ;
                    int heightCacheSize = (int) Math.ceil((float) rect.height() * factor);
                    if (heightCacheSize < maxTextureSize) {
                        imageOptions.override(targetTextureSize, heightCacheSize);
                    } else {
                        imageOptions.override((int) Math.ceil((float) targetTextureSize * ((float) maxTextureSize / (float) heightCacheSize)), maxTextureSize);
                    }
                } else {
                    // Portrait or square: fit the height to the limit, then cap the width at the
                    // target. With limit 4096 and target 1000, a 2000x8000 image gives width 1024,
                    // so override(1000, 4000).
                    float factor = (float) maxTextureSize / (float) rect.height() ;
                    int widthCacheSize = (int) Math.ceil((float) rect.width() * factor);
                    if (widthCacheSize < targetTextureSize) {
                        imageOptions.override(widthCacheSize, maxTextureSize);
                    } else {
                        imageOptions.override(targetTextureSize, (int) Math.ceil((float) maxTextureSize * ((float) targetTextureSize / (float) widthCacheSize)));
                    }
                }
            } else {
                // Within the limit, the width becomes the target even when that enlarges the
                // image, so 300x200 with target 600 gives (600, 400). A limit of 0, returned when
                // EGL fails, sends every non-empty image to the oversized branch instead.
                float factor = (float) targetTextureSize / (float) rect.width();
                imageOptions.override(targetTextureSize, (int) Math.floor((float) rect.height() * factor));
            }
        }
        return imageOptions; 
    }

    public static int getMaxTextureSize() {
        int maxTextureSize = 0;
        try {
            // Get EGL Display.
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

            // Initialise EGL.
            egl.eglInitialize(display, new int[2]);

            // Query total number of configurations.
            int[] totalConfigurations = new int[1];
            // A null array makes this call only report the count, which then sizes the array for
            // the second call.
            egl.eglGetConfigs(display, null, 0, totalConfigurations);

            // Query actual list configurations.
            EGLConfig[] configurationsList = new EGLConfig[totalConfigurations[0]];
            egl.eglGetConfigs(display, configurationsList, totalConfigurations[0], totalConfigurations);

            int[] textureSize = new int[1];

            // Find Max Texture Size.
            for (int i = 0; i < totalConfigurations[0]; i++) {
                // Query attribute for max Texture Size.
                egl.eglGetConfigAttrib(display, configurationsList[i], EGL10.EGL_MAX_PBUFFER_WIDTH, textureSize);
                // Keeps the largest value over all configurations. It stays 0 if there are no
                // configurations or an exception comes before the loop.
                if (maxTextureSize < textureSize[0])
                    maxTextureSize = textureSize[0];
            }

            // Release.
            egl.eglTerminate(display);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return maxTextureSize;
    }

    public static Rect getImageBounds(String path) {
        Rect rect = new Rect();
        try {
            File file = new File(path);
            if (file.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only outWidth and outHeight are filled and no pixels are decoded. A failed
                // decode sets them to -1, which gives an empty rect, as does a missing file.
                options.inJustDecodeBounds = Boolean.TRUE;
                BitmapFactory.decodeFile(path, options);
                rect.set(0, 0, options.outWidth, options.outHeight);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return rect;
    }
}
