/*
 * Declares a recipient chip's state: custom text, selection, recipient and user id.
 */
package at.meldalin.quatscha.views.chips;

interface ChipItem {

	void setCustomText(String customText);

	void setSelected(boolean sel);

	Recipient getRecipient();

	CharSequence getDisplayText();

	boolean isSelected();

	int getUserId();

}
