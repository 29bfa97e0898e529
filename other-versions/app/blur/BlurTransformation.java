package app.blur;

import blurengine.RenderScriptBlur;
import blurengine.SoftwareBlur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.renderscript.RSRuntimeException;

import imaging.ImageTransformation;

// Transformation that applies blur to bitmaps.
public class BlurTransformation implements ImageTransformation {
    private final Context appContext;
    private final int radius;
    private final int sampling; // factor by which the bitmap is scaled down before blurring

    //radius - how large you want the blur to be
    // sampling - If radius is large (>= 8-10) perf will be greatly boosted by reducing the sampled # of pixels. For example,
    //if you want a blur of radius 40, but your sampled at 1:1, your pixel box will be 40*40 = 1600.
    // But, if we sampled at 1:8, for the same resulting image, pixel box will be 5*5 = 25 (instead of 1600).
    public BlurTransformation(Context context, int radius, int sampling) {

        // Only the application context is kept, so a transformation that outlives a screen does
        // not keep that Activity reachable.
        appContext = context.getApplicationContext();
        this.radius = radius;
        this.sampling = sampling;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap bitmap;

        // Preprocess
        bitmap = Bitmap.createBitmap(source.getWidth() / sampling, source.getHeight() / sampling, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The source is drawn through a 1/sampling scale into the smaller bitmap. With sampling 4,
        // a 402x300 source gives 100x75, since the sizes above use integer division; sampling 0
        // throws there.
        canvas.scale(1 / (float) sampling, 1 / (float) sampling);
        Paint paint = new Paint();
        // Filtering smooths the downscale instead of sampling single pixels.
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(source, 0, 0, paint);

        // Blur using renderscript if possible, otherwise fall back to the software blur
        try {
            bitmap = RenderScriptBlur.blur(appContext, bitmap, radius);
        } catch (RSRuntimeException e) {
            bitmap = SoftwareBlur.blur(bitmap, radius, true);
        }

        // Postprocess
        source.recycle();
        // The source was recycled just above, so callers may use only the returned bitmap.
        return bitmap;
    }

    @Override
    public String describe() {
        return "BlurTransformation(radius=" + radius + ", sampling=" + sampling + ")";
    }

}
