/*
 * Lets the user pick a profile color on a color wheel with a value bar, starting from the session
 * user's rank value, and on save passes the choice to ActionCommands.changeColor as both the int
 * color and a six-digit hex string.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog.Builder;
import androidx.fragment.app.DialogFragment;

import at.meldalin.quatscha.erotiknd.R;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.ValueBar;

import app.billing.ActionCommands;
import app.billing.SessionManager;

public class ColorPickerDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {

		Builder builder = new Builder( getActivity() );
		builder.setTitle( R.string.userprofile_changecolor );

		final View b = ((LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE )).inflate( R.layout.fragmentdialog_colorpicker, null );

		final ColorPicker picker = (ColorPicker) b.findViewById(R.id.colorp_picker);
		final ValueBar valuebar = (ValueBar) b.findViewById(R.id.colorp_valuebar);
		picker.addValueBar(valuebar);
		// Without a session user the picker keeps its own default color.
		if(SessionManager.getInstance().getUser() != null) {
			picker.setColor(SessionManager.getInstance().getUser().rank);
			picker.setOldCenterColor(SessionManager.getInstance().getUser().rank);
		}

		builder.setView(b);
		builder.setPositiveButton(R.string.changeprofile_save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Alpha is dropped, and each channel from 0 to 255 becomes two hex digits:
				// 0xFF0A80FF gives "0a", "80" and "ff", so the string is "0a80ff".
				int color = picker.getColor();

				// pad the hex strings to 2 characters if needed
				String red = padHex(Integer.toHexString(Color.red(color)));
				String green = padHex(Integer.toHexString(Color.green(color)));
				String blue = padHex(Integer.toHexString(Color.blue(color)));

				// append strings together to create hex string
				String colorHexRGB =  red +
						green +
						blue;

				ActionCommands.changeColor(colorHexRGB, color);
			}

			private String padHex(String s) {

				// Channel values below 16 give one digit, for example 10 gives "a", which becomes
				// "0a"; two-digit strings pass through unchanged.
				return s.length() == 1 ? "0" + s : s;

			}
		});
		builder.setNegativeButton(R.string.cancel, null);

		builder.setCancelable( true );
		setCancelable( true );
		return builder.create();

	}
}
