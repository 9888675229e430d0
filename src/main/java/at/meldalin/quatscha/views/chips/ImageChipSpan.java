/*
 * Draws a recipient chip as an image bottom-aligned with the text. All chip state is forwarded to
 * a ChipItemState built from the recipient.
 */
package at.meldalin.quatscha.views.chips;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

public class ImageChipSpan extends ImageSpan implements BoundedChipItem {

    private final ChipItemState delegate;

    public ImageChipSpan(Drawable drawable, Recipient recipient) {
        super(drawable, DynamicDrawableSpan.ALIGN_BOTTOM);
        delegate = new ChipItemState(recipient);
    }

    @Override
    public void setCustomText(String customText) {
        delegate.setCustomText(customText);
    }

    @Override
    public void setSelected(boolean sel) {
        delegate.setSelected(sel);
    }

    public Recipient getRecipient() {
        return delegate.getRecipient();
    }

    @Override
    public CharSequence getDisplayText() {
        return delegate.getDisplayText();
    }

    @Override
    public boolean isSelected() {
        return delegate.isSelected();
    }

    @Override
    public int getUserId() {
        return delegate.getUserId();
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    @Override
    public Rect getBounds2() {
        // Reflects whatever bounds were last set on the drawable given to the constructor.
        return getDrawable().getBounds();
    }

}
