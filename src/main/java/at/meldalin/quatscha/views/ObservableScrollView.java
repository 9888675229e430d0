/*
 * A NestedScrollView that reports every scroll position change to one optional listener, after the
 * superclass has handled it.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

import app.util.OnScrollChangedListener;

public class ObservableScrollView extends NestedScrollView {

  /**
   * Only one listener is held. Setting another replaces it, and null means nothing is notified.
   */
  private OnScrollChangedListener scrollListener;

  public ObservableScrollView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    scrollListener = null;
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);
    if (scrollListener != null) {
      scrollListener.onScrollChanged(this, l, t, oldl, oldt);
    }
  }

  public void setScrollViewListener(OnScrollChangedListener listener) {
    scrollListener = listener;
  }
}
