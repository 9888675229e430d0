/*
 * Builds the system settings screen: a language picker whose chosen entry is stored through
 * SettingsManager, a button that clears the cache, and an opt-out preference whose summary names
 * the app.
 */
package app.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.base.BaseFragment;
import app.billing.SettingsManager;
import app.dialogs.ListDialog;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.CheckBoxPreferenceView;

/**
 * Fragment with the system settings:
 * language, clearing the cache and the opt-out.
 */
public class SystemSettingsFragment extends BaseFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_systemsettings, container, false);

		//Language
		View.OnClickListener listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				new ListDialog.ListDialogBuilder()
						.setCancelable(true)
						.setTitle(R.string.settings_language)
						.setItems(getResources().getStringArray(R.array.settings_language))
						.setItemListener(new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// The value array must match the label array in length and order,
								// because the tapped label index selects the value; for example,
								// tapping the second label stores values[1].
								String[] values = getResources().getStringArray(R.array.settings_language_values);
								SettingsManager.setLanguage((values[which]), getActivity());
							}
						})
						.show(getFragmentManager(), "language");
			}
		};

		view.findViewById(R.id.settings_language).setOnClickListener(listener);

		// cache clear
		View.OnClickListener cacheClear = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cache is cleared at once, with no confirmation step.
				SettingsManager.clearCache();

			}
		};
		view.findViewById(R.id.settings_clearcache).setOnClickListener(cacheClear );

		CheckBoxPreferenceView preferenceView = (CheckBoxPreferenceView) view.findViewById(R.id.settings_optout);
		// The app name is inserted as the format argument of the summary text.
		preferenceView.setSummaryText(getString(R.string.settings_optout_text, getString(R.string.app_name)));

		return view;
	}
}
