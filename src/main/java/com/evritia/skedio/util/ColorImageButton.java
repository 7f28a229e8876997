/*
 * Image button whose drawable is repainted in a chosen colour, keeping the value it was given for
 * getColor.
 */
package com.evritia.skedio.util;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ColorImageButton extends ImageButton {

  private int color;

  public ColorImageButton(Context context) {
    super(context);
  }

  public ColorImageButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ColorImageButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public int getColor() {
    return color;
  }

  /**
   * The image drawable must be a GradientDrawable, or the cast throws. The colour is drawn fully
   * opaque: for example, 0x80123456 paints as 0xFF123456 while getColor still returns 0x80123456.
   */
  public void setColor(int color) {
    this.color = color;
    GradientDrawable drawable = (GradientDrawable) getDrawable();
    drawable.setColor(0xFF000000 | color);
  }
  
}
