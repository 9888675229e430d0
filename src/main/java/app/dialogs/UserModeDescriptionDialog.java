/*
 * Explains the user modes in a title-less dialog whose layout depends on the connected server's
 * mode, with a close control that dismisses it.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import at.meldalin.quatscha.erotiknd.R;

import app.billing.SessionManager;
import app.model.UserInfo;

public class UserModeDescriptionDialog extends DialogFragment
{
	public UserModeDescriptionDialog()
	{
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		UserInfo info = SessionManager.getInstance().getConnectedServer();

		int layoutId = R.layout.fragmentdialog_usermodedescription;

		// Falls back to the default layout when no server is connected or the mode is anything but
		// 3 or 4. For example, mode 1 or 2 keeps fragmentdialog_usermodedescription.
		if (info != null)
		{
			int serverMode = SessionManager.getInstance().getServerMode();

			// server modes 3 and 4 use the alternative layout
			if (serverMode != 1)
			{
				if ((serverMode == 3) || (serverMode == 4))
				{
					layoutId = R.layout.fragmentdialog_usermodedescription_sex;
				}
			}
		}

		View view = inflater.inflate(layoutId, container);

		view.findViewById(R.id.home_status_close).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// Any exception from dismiss is swallowed, so a tap on close never crashes the
					// screen.
					UserModeDescriptionDialog.this.dismiss();
				}
				catch (Exception ex)
				{
				}
			}
		});

		return view;
	}
}
