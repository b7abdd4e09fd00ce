/*
 * Produces bitmaps in three ways: a screen-sized solid-color fill, a blurred copy made with
 * RenderScript's intrinsic blur, and a tinted 24dp icon drawn into a bitmap for RemoteViews. The
 * blur releases every RenderScript object it created in a finally block. On any exception it
 * returns the input bitmap unchanged.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;

import app.log.AppLog;

public abstract class BitmapHelper {

    /**
     * The size comes from the current display metrics, so the orientation at call time decides
     * which side is wider.
     */
    public static Bitmap createSolidBitmap(Context context, int color) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        return  bitmap;
    }

    public static Bitmap blurBitmap(Context context, Bitmap bitmap) {
        try {
            // The image is downscaled to 30% before blurring, so 1080x1920 becomes 324x576. This
            // makes the blur cheaper and widens its apparent radius, and the result stays at the
            // reduced size.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * 0.3f), Math.round(bitmap.getHeight() * 0.3f), false);
            // Gives the output bitmap, the same size as the scaled input, which the blur result is
            // copied into.
            Bitmap blurredBitmap = Bitmap.createBitmap(scaledBitmap);
            RenderScript renderScript = RenderScript.create(context);
            Allocation input = null;
            Allocation output = null;
            ScriptIntrinsicBlur scriptIntrinsicBlur = null;
            try {
                input = Allocation.createFromBitmap(renderScript, scaledBitmap);
                output = Allocation.createFromBitmap(renderScript, blurredBitmap);
                scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
                // 25 is the largest radius ScriptIntrinsicBlur accepts.
                scriptIntrinsicBlur.setRadius(25.0f);
                scriptIntrinsicBlur.setInput(input);
                scriptIntrinsicBlur.forEach(output);
                output.copyTo(blurredBitmap);
                return blurredBitmap;
            } finally {
                if (scriptIntrinsicBlur != null) {
                    scriptIntrinsicBlur.destroy();
                }
                if (output != null) {
                    output.destroy();
                }
                if (input != null) {
                    input.destroy();
                }
                renderScript.destroy();
            }
        } catch (Exception e) {
            AppLog.logException(e);
            // On failure the caller receives the original, unblurred, full-size bitmap.
            return bitmap;
        }
    }

    /**
     * Draws the drawable, tinted with the color, into a bitmap for RemoteViews.
     */
    public static Bitmap getTintedBitmap(Context context, int resId, int color) {
        int size = context.getResources().getDimensionPixelSize(com.telvira.android.R.dimen.dp_24);
        // mutate() keeps the tint from changing other users of the same cached drawable state.
        android.graphics.drawable.Drawable drawable = androidx.core.graphics.drawable.DrawableCompat.wrap(context.getResources().getDrawable(resId, context.getTheme()).mutate());
        androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, color);
        drawable.setBounds(0, 0, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
