/*
 * Shows a switch row that mirrors one bit of a long preference value and toggles that bit. The bit
 * position comes from the prefflag attribute, and reads and writes go through PreferenceView's
 * getLongPref and putLongPref. Clicks on the switch and on the whole row both rewrite the stored
 * value.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import at.meldalin.quatscha.erotiknd.R;

public class NewsSwitchPreferenceView extends PreferenceView {

    /**
     * Bit index read from attribute index 0. A missing attribute (-1) throws
     * IllegalStateException.
     */
    private int prefFlag;

    public NewsSwitchPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void applyAttributes(TypedArray array) {
        super.applyAttributes(array);

        prefFlag = array.getInt(0, -1);
        if (prefFlag == -1) {
            throw new IllegalStateException("prefflag not set!");
        }
    }

    @Override
    protected void setupView(Context context) {
        View root = LayoutInflater.from(context).inflate(R.layout.view_newsswitchpreference, this);
        bindTitle(root);
    }

    @Override
    protected void bindTitle(View constructedView) {
        super.bindTitle(constructedView);

        // The Long.MAX_VALUE default sets bits 0 to 62, so when nothing is stored the switch
        // starts on the RIGHT side.
        long currentFlags = getLongPref(Long.MAX_VALUE);
        boolean isFlagSet = isFlagSet(prefFlag, currentFlags);

        final SwitchNDView switchView =
                (SwitchNDView) constructedView.findViewById(R.id.pref_switch);

        switchView.setColors(R.color.block_grey, R.color.blue, R.color.grey);
        switchView.setIcons(null, BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_tick));
        switchView.setStatus(isFlagSet ? SwipeStatusView.Status.RIGHT : SwipeStatusView.Status.LEFT);

        // Stores the bit to match the status the switch reports when the click arrives.
        switchView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                long currentFlags = getLongPref(Long.MAX_VALUE);
                if (switchView.getStatus() == SwipeStatusView.Status.RIGHT) {
                    currentFlags |= 1L << prefFlag;
                    putLongPref(currentFlags);
                } else {
                    // Long.MAX_VALUE minus the flag bit has every low bit set except that one. For
                    // flag 2 it ends in ...1011, so AND clears bit 2 and also bit 63.
                    currentFlags &= Long.MAX_VALUE - (1L << prefFlag);
                    putLongPref(currentFlags);
                }
            }
        });

        // A click on the row flips both the switch status and the stored bit.
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                long currentFlags = getLongPref(Long.MAX_VALUE);
                if (switchView.getStatus() == SwipeStatusView.Status.RIGHT) {
                    switchView.setStatus(SwipeStatusView.Status.LEFT);
                    currentFlags &= Long.MAX_VALUE - (1L << prefFlag);
                    putLongPref(currentFlags);
                } else {
                    switchView.setStatus(SwipeStatusView.Status.RIGHT);
                    currentFlags |= 1L << prefFlag;
                    putLongPref(currentFlags);
                }
            }
        });
    }

    // checks whether the bit at position flag is set
    private boolean isFlagSet(int flag, long flags) {
        // The shift binds tighter than &, so this tests flags & (1L << flag).
        return (flags & 1L << flag) > 0L;
    }

}
