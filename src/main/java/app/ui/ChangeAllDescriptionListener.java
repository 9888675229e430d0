/*
 * Confirms overwriting differing descriptions: the positive button opens the description input,
 * prefilled with the all-items object's description.
 */
package app.ui;

import android.content.DialogInterface;

class ChangeAllDescriptionListener implements DialogInterface.OnClickListener {
	final DescriptionClickListener clickListener;

	ChangeAllDescriptionListener(DescriptionClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		clickListener.showDescriptionDialog(clickListener.fragment.allObject.getDescription());
	}
}
