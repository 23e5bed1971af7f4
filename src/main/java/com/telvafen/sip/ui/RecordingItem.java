/*
 * Layout that paints a rounded gradient tab along the left edge of its background, green unless
 * setColor picks another color. Each constructor builds the tab once; setColor rebuilds it and
 * requests a redraw.
 */
package com.telvafen.sip.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RecordingItem extends RelativeLayout
{
  private GradientDrawable tip;
  private int color = Color.GREEN;

  public RecordingItem (Context context)
  {
    super(context);
    checkDrawables();
  }

  public RecordingItem (Context context, AttributeSet attrs)
  {
    super(context, attrs);
    checkDrawables();
  }

  public RecordingItem (Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    checkDrawables();
  }

  private void checkDrawables()
  {
    checkDrawables(false);
  }

  /**
   * force rebuilds even when a tab exists, so a new color replaces the cached gradient.
   */
  private void checkDrawables(boolean force)
  {
    if ((tip == null) || force)
    {
      tip = createGradient(7, true, false,
                           createColors(Color.red(color), Color.green(color), Color.blue(color)));
    }
  }

  public void setColor(int color)
  {
    this.color = color;
    checkDrawables(true);
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    Rect r = getBackground().getBounds();
    if (tip != null)
    {
      // The tab spans the background's full height and a tenth of that height in width, e.g. a
      // 120-pixel row gets a 12-pixel tab.
      tip.setBounds(r.left, r.top, r.left+(r.height()/10), r.bottom);
      tip.draw (canvas);
    }
  }

  // color helper
  private int[] createColors(int red, int green, int blue)
  {
    // Three stops darkening top to bottom: full, 80% and 50% per channel with integer division, so
    // a channel of 255 gives 255, 204, 127.
    return new int[]{
      Color.rgb(red, green, blue),
      Color.rgb(red*8/10, green*8/10, blue*8/10),
      Color.rgb(red*5/10, green*5/10, blue*5/10)
    };
  }

  // drawable helper
  private GradientDrawable createGradient(float radius, boolean left,
                                          boolean right, int[] colors)
  {
    // create rounded selector
    GradientDrawable result =
    new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
    result.setGradientType(GradientDrawable.LINEAR_GRADIENT);
    result.setShape(GradientDrawable.RECTANGLE);
    result.setGradientCenter(0.0f, 0.25f);
    // Radii come in x,y pairs for top-left, top-right, bottom-right, bottom-left; only the
    // requested sides get the radius, the others a near-square 0.1.
    result.setCornerRadii(new float[]{left ? radius : 0.1f, left?radius:0.1f,
                                      right ? radius : 0.1f, right?radius:0.1f,
                                      right ? radius : 0.1f, right?radius:0.1f,
                                      left ? radius : 0.1f, left?radius:0.1f});
    // A fully transparent stroke, so no border is visible.
    result.setStroke(2, Color.argb(0,0,0,0)); // border
    return result;
  }
}
