/*
 * Horizontal scroll view that forwards every scroll change to at most one listener, set through
 * the ScrollSource interface.
 */
package com.evritia.skedio.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class HorizontalToolbarView extends HorizontalScrollView implements ScrollSource {

  ScrollSource.OnScrollChangedListener scrollListener;

  public HorizontalToolbarView(Context context) {
    super(context);
  }

  public HorizontalToolbarView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public HorizontalToolbarView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * The superclass handles the scroll first, and then the listener gets the same offsets. With no
   * listener set, nothing is forwarded.
   */
  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);
    if (scrollListener != null) {
      scrollListener.onScrollChanged(l, t, oldl, oldt);
    }
  }

  /**
   * A new listener replaces the old one, and null stops forwarding.
   */
  @Override
  public void setOnScrollChangedListener(OnScrollChangedListener scrollChangedListener) {
    scrollListener = scrollChangedListener;
  }

}
