/*
 * Inflates the email notification settings layout and returns it, adding no listeners, arguments
 * or data binding of its own in this fragment.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.meldalin.quatscha.erotiknd.R;

import app.base.BaseFragment;

public class EmailNotificationSettingsFragment extends BaseFragment {

   @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_emailnotificationsettings, container, false);

        return view;
    }

}
