/*
 * Static helpers that lay one image centered over another. A Drawable is turned into its Bitmap,
 * and the two Bitmaps are drawn into a new ARGB_8888 bitmap the size of the back image.
 */
package com.telvafen.sip.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class Images {
    public static Bitmap get(Drawable d) {
        // Only a BitmapDrawable yields a bitmap; any other Drawable gives null.
        Bitmap b = null;
        if( d instanceof BitmapDrawable)
            b = ((BitmapDrawable)d).getBitmap();
        return b;
    }
    public static Drawable compose(Drawable back,Drawable top) {
        return new BitmapDrawable(compose(get(back),get(top)));        
    }

    public static Bitmap compose(Bitmap back,Bitmap top) {
        Bitmap result = Bitmap.createBitmap(back.getWidth(), back.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(result);
        
        c.drawBitmap(back, 0, 0, null);
        // Centering offset: a 100x80 back and a 40x20 top place the top at (30, 30); a top larger
        // than the back gets negative offsets and is clipped.
        c.drawBitmap(top, (back.getWidth()-top.getWidth())/2,(back.getHeight()-top.getHeight())/2, null);

        return result;
    }
    
}
