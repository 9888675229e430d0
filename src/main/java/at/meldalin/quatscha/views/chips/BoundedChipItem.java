/*
 * Adds the chip's drawing rectangle, exposed as getBounds2, to a chip item.
 */
package at.meldalin.quatscha.views.chips;

import android.graphics.Rect;

public interface BoundedChipItem extends ChipItem {
    Rect getBounds2();
}
