/*
 * Asks how long to block another user, whose Profile arrives serialized under "a.c.user", and
 * passes the choice to ActionCommands.blockUser when the positive button is pressed.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog.Builder;
import androidx.fragment.app.DialogFragment;

import app.billing.ActionCommands;

import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;

public class BlockUserDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {

		Builder builder = new Builder( getActivity() );
		builder.setTitle( R.string.blockuser_title );

		final View b = ((LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE )).inflate( R.layout.fragmentdialog_blockuser, null );

        // Read once while the dialog is built; the click handler uses this captured reference.
        final Profile otherUser = (Profile) getArguments().getSerializable("a.c.user");

		builder.setView(b);
		builder.setPositiveButton(R.string.blockuser_done, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                // The day option gives "24" and the week option "168" (seven times the day value);
                // if neither is checked, the empty string is passed on as it is.
                String block = "";
                if(((RadioButton)b.findViewById(R.id.blockuser_day)).isChecked())
                    block = "24";
                else if(((RadioButton)b.findViewById(R.id.blockuser_week)).isChecked())
                    block = "168";
                ActionCommands.blockUser(otherUser, block);
			}
		});
		// A null listener makes cancel just close the dialog.
		builder.setNegativeButton(R.string.cancel, null);

		builder.setCancelable( true );
		setCancelable( true );
		return builder.create();

	}
}
