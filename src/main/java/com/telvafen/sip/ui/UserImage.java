/*
 * An ImageView that can draw a border drawable over its image at an adjustable opacity, and that
 * scales contact photos before passing them through Calls.wrapPhoto. The border comes from the
 * "border" attribute, with digit_border as default, and updateBorder switches it on or off and
 * redraws.
 */
package com.telvafen.sip.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class UserImage extends ImageView {
  private boolean drawBorder;
  private int     borderAlpha = 100;
  private Drawable border;

  public UserImage(Context context) {
    super(context);
  }
  public UserImage(Context context, AttributeSet attrs) {
    super(context, attrs);
    parseBorder(attrs);
  }
  public UserImage(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    parseBorder(attrs);
  }
  private void parseBorder(AttributeSet attrs) {
    Resources res = getContext().getResources();
    // The attribute is looked up with no namespace.
    border = res.getDrawable(attrs.getAttributeResourceValue(null, "border", R.drawable.digit_border));
  }
  public void updateBorder(boolean drawBorder, int borderAlpha) {
    this.drawBorder = drawBorder;
    this.borderAlpha = borderAlpha;
    invalidate();
  }
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (drawBorder) {
      // borderAlpha is a percentage mapped onto 0–255 with integer math: 100 gives 255, 50 gives
      // 127.
      border.setAlpha(borderAlpha * 255 / 100);
      border.setBounds(0, 0, getWidth(), getHeight());
      border.draw(canvas);
    }
  }
  public void resolvePhoto(Bitmap bm) {
    // Only the height is tested; any bitmap not 120 tall is scaled to exactly 120 by 120, ignoring
    // aspect ratio.
    if (bm != null && bm.getHeight() != 120) {
      Matrix m = new Matrix();
      m.postScale(120.0f/bm.getWidth(),
                  120.0f/bm.getHeight());
      bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
    }
    if (bm != null) {
      setImageDrawable(Calls.wrapPhoto(getContext(), new BitmapDrawable(bm)));
    }
  }
}
