package at.meldalin.quatscha.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root of the action bar's notification counter (layout view_notificationcounter): a background
 * (nc_bg) with the counter text (nc_counter) on top.
 */
public class NotificationCounterView extends RelativeLayout {

    public NotificationCounterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
