package at.meldalin.quatscha.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root of the save action of the account screen (layout view_myaccountsave).
 */
public class MyAccountSaveView extends RelativeLayout {

    public MyAccountSaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
