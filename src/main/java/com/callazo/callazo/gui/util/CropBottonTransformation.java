package com.callazo.callazo.gui.util;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that cuts off the bottom of an image taller than half its width, keeping
 * the top part at 2:1 (a 600x600 image becomes 600x300). Wider images are left as they are.
 */
public class CropBottonTransformation implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int height = source.getWidth() / 2;
        if (height <= 0 || source.getHeight() <= height) {
            return source;
        }
        Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), height);
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        return "cropBotton()";
    }
}
