/*
 * Picasso transformation that centre-crops to a square, paints it as a circle through a shader,
 * strokes a border when the width is positive, and gives Picasso a cache key built from both
 * settings.
 */
package it.ralsalor.cesenafc.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Crops the image to a centred circle and draws a ring of the given width and colour around it.
 */
public class CircleTransform implements Transformation {

    private final int borderWidth;
    private final int borderColor;

    public CircleTransform(int borderWidth, int borderColor) {
        this.borderWidth = borderWidth;
        this.borderColor = borderColor;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // A 300x200 source gives size 200, x 50 and y 0, so the middle square is kept.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);
        // createBitmap may return the source itself when the crop covers all of it; recycling it
        // then would destroy the bitmap still in use.
        if (squared != source) {
            source.recycle();
        }

        // getConfig can be null, so ARGB_8888 is the fallback, keeping the transparent corners.
        Bitmap.Config config = squared.getConfig() != null ? squared.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap bitmap = Bitmap.createBitmap(size, size, config);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(squared, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));

        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);

        if (borderWidth > 0) {
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setStyle(Paint.Style.STROKE);
            border.setColor(borderColor);
            border.setStrokeWidth(borderWidth);
            // The stroke is centred on its path, so the radius shrinks by half the width: size 200
            // and width 4 give radius 98, drawn from 96 to 100.
            canvas.drawCircle(r, r, r - borderWidth / 2f, border);
        }

        // The canvas has already drawn from squared into bitmap, so squared is no longer needed.
        squared.recycle();
        return bitmap;
    }

    @Override
    public String key() {
        // Each width and colour pair needs its own key, or Picasso would serve a cached image with
        // another border.
        return "circle(" + borderWidth + "," + borderColor + ")";
    }
}
