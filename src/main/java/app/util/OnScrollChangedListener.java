/*
 * Callback receiving the scrolled ObservableScrollView with new l, t and previous oldl, oldt.
 */
package app.util;

import at.meldalin.quatscha.views.ObservableScrollView;

public interface OnScrollChangedListener
{
	void onScrollChanged(ObservableScrollView source, int l, int t, int oldl, int oldt);
}
