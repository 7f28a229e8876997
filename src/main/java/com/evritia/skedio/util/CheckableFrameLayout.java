/*
 * Frame layout that keeps a checked flag and exposes it as the platform state_checked drawable
 * state, so state-list drawables can react to it.
 */
package com.evritia.skedio.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

public class CheckableFrameLayout extends FrameLayout implements Checkable {

  private final static int[] CHECKED_STATE_SET = {
    android.R.attr.state_checked
  };

  private boolean checked;

  public CheckableFrameLayout(Context context) {
    super(context);
  }

  public CheckableFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CheckableFrameLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean isChecked() {
    return checked;
  }

  /**
   * Asks the superclass for one extra slot so that mergeDrawableStates has room to append
   * state_checked.
   */
  @Override
  public int[] onCreateDrawableState(int extraSpace) {
    final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
    if (isChecked()) {
      mergeDrawableStates(drawableState, CHECKED_STATE_SET);
    }
    return drawableState;
  }

  /**
   * Refreshing makes the view rebuild its state through onCreateDrawableState, which reads the new
   * flag.
   */
  @Override
  public void setChecked(boolean checked) {
    this.checked = checked;
    refreshDrawableState();
  }

  @Override
  public void toggle() {
    setChecked(!isChecked());
  }
}
