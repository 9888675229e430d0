/*
 * Marks a recipient chip with a replacement span that takes no width and draws nothing. The text
 * it covers therefore disappears from the line. Chip state is forwarded to a ChipItemState built
 * from the recipient.
 */
package at.meldalin.quatscha.views.chips;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.style.ReplacementSpan;

public class ReplacementChipSpan extends ReplacementSpan implements BoundedChipItem {

	private final ChipItemState delegate;

	public ReplacementChipSpan(Recipient recipient) {
		delegate = new ChipItemState(recipient);
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		// Zero width means the covered characters take no horizontal space. fm is left untouched,
		// so the line height is unchanged.
		return 0;
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {

	}

	@Override
	public Rect getBounds2() {
		// Always an empty rectangle at the origin, unlike ImageChipSpan, which reports its
		// drawable's bounds.
		return new Rect(0, 0, 0, 0);
	}

	@Override
	public void setCustomText(String customText) {
		delegate.setCustomText(customText);
	}

	@Override
	public void setSelected(boolean sel) {
		delegate.setSelected(sel);
	}

	@Override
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

}
