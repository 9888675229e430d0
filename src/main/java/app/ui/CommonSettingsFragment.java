/*
 * Builds the general settings screen from a layout, with a tips entry that calls
 * SettingsManager.resetTipsSettings when tapped and a checkbox preference whose summary includes
 * AppConfig.pageSize. Changes to that checkbox go through UiHelper.checkFreemiumFeature. The
 * checkbox is hidden whenever BillingHelper reports that billing is unsupported.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.CheckBoxPreferenceView;

import app.billing.AppConfig;
import app.billing.SettingsManager;
import app.util.UiHelper;
import app.model.BillingHelper;

import app.base.BaseFragment;

public class CommonSettingsFragment extends BaseFragment {

   @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       View view = inflater.inflate(R.layout.fragment_commonsettings, container, false);
       view.findViewById(R.id.settings_tips).setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               SettingsManager.resetTipsSettings();
           }
       });
       CheckBoxPreferenceView invisit = view.findViewById(R.id.settings_invvisitor);
       invisit.setSummaryText(getString(R.string.settings_invvisitors_text, AppConfig.pageSize));
       // The checker is asked on each attempted toggle, and the boolean from checkFreemiumFeature
       // is its answer.
       invisit.setAllowedToChangeListener(new CheckBoxPreferenceView.AllowedToChangeChecker() {
           @Override
           public boolean isAllowedToChange() {
               return UiHelper.checkFreemiumFeature(11, getContext(), getFragmentManager(), true);
           }
       });

       // This is checked once per view creation, and GONE means the preference takes no space in
       // the layout.
       if (!BillingHelper.isBillingSupported()) {
           invisit.setVisibility(View.GONE);
       }
        return view;
    }

}
