/*
 * Holds the state that both chip span types delegate to. The address and id are copied from the
 * recipient once, at construction.
 */
package at.meldalin.quatscha.views.chips;

import android.text.TextUtils;

class ChipItemState implements ChipItem {

	private final CharSequence displayName;
	private final int userId;
	private final Recipient recipient;
	private CharSequence customText;
	private boolean selected = false;

	public ChipItemState(Recipient item) {
		this.displayName = item.getAddress();
		// The value exposed by getUserId is the recipient's contact id.
		this.userId = item.getContactId();
		this.recipient = item;
	}

	@Override
	public void setCustomText(String customText) {
		// Null or empty text is stored unchanged; other text is trimmed, so "  ann " becomes
		// "ann".
		if (TextUtils.isEmpty(customText)) {
			this.customText = customText;
		} else {
			this.customText = customText.trim();
		}
	}

	@Override
	public void setSelected(boolean sel) {
		this.selected = sel;
	}

	@Override
	public CharSequence getDisplayText() {
		// Blank input ends up here too: "   " is trimmed to "", which is empty, so the text shown
		// is "empty".
		if (!TextUtils.isEmpty(customText)) {
			return customText;
		} else {
			return "empty";
		}
	}

	@Override
	public boolean isSelected() {
		return this.selected;
	}

	@Override
	public int getUserId() {
		return this.userId;
	}

	public Recipient getRecipient() {
		return recipient;
	}

	@Override
	public String toString() {
		return displayName + " <>";
	}

}
