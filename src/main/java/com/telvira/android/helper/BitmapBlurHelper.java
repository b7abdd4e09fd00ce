package com.telvira.android.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import app.log.AppLog;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class BitmapBlurHelper {

    public static Bitmap blur(Context context, Bitmap src){
        try {
            float scale = 0.3f; // factor to scale the original bitmap
            float radius = 25f; // max radius
            int width = Math.round(src.getWidth() * scale);
            int height = Math.round(src.getHeight() * scale);
            Bitmap inputBitmap = Bitmap.createScaledBitmap(src, width, height, false);
            Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

            //Instantiate a new Renderscript
            RenderScript rs = RenderScript.create(context);

            //Create an Intrinsic Blur Script using the Renderscript
            ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

            //Create the in/out Allocations with the Renderscript and the in/out bitmaps
            Allocation allIn = Allocation.createFromBitmap(rs, inputBitmap);
            Allocation allOut = Allocation.createFromBitmap(rs, outputBitmap);

            //Set the radius of the blur
            blurScript.setRadius(radius);

            //Perform the Renderscript
            blurScript.setInput(allIn);
            blurScript.forEach(allOut);

            //Copy the final bitmap created by the out Allocation to the outBitmap
            allOut.copyTo(outputBitmap);

            //Release the Renderscript objects, which hold native memory and threads
            allIn.destroy();
            allOut.destroy();
            blurScript.destroy();
            rs.destroy();

            return outputBitmap;
        } catch (Exception e) {
            AppLog.logException(e);
            return src;
        }
    }
}
