/*
 * Image button with a checked flag, shown through the state_checked drawable state, and an
 * optional shortcut hint read from the ToolbarButton XML attribute. Setting or toggling the flag
 * refreshes the drawable state so that selectors redraw.
 */
package com.evritia.skedio.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

import com.evritia.skedio.R;

public class ToolbarButton extends ImageButton implements Checkable {

  private static final int[] checkedState = new int[] { 
    android.R.attr.state_checked
  };

  private boolean checked = false;

  /**
   * Stays "" only with the code-only constructor. Both XML constructors overwrite it with whatever
   * the attribute read returns.
   */
  private String shortcutHint = "";

  public ToolbarButton(Context context) {
    super(context);
  }

  public ToolbarButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Reads shortcutHint from the ToolbarButton styleable. getString returns null when XML
    // omits it, so shortcutHint can be null here even though it defaults to "".
    TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ToolbarButton, 0, 0);
    shortcutHint = a.getString(R.styleable.ToolbarButton_shortcutHint);
    a.recycle();
  }

  /**
   * Reads the attribute the same way as the two-argument constructor. defStyle goes only to the
   * superclass, not to obtainStyledAttributes.
   */
  public ToolbarButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ToolbarButton, 0, 0);
    shortcutHint = a.getString(R.styleable.ToolbarButton_shortcutHint);
    a.recycle();
  }

  public CharSequence getShortcutHint() {
    return shortcutHint;
  }

  @Override
  public boolean isChecked() {
    return checked;
  }

  /**
   * One extra slot is requested so that state_checked fits when it is merged in.
   */
  @Override
  public int[] onCreateDrawableState(int extraSpace) {
    final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
    if (isChecked()) {
      mergeDrawableStates(drawableState, checkedState);
    }
    return drawableState;
  }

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
