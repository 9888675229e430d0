/*
 * Shows a symbol explanation dialog whose layout depends on the server mode. When the layout has
 * the description text, tapping it sends the user to profile editing or a fake check. A container
 * is shown or hidden by AppConfig.privacyChecked, and a close view dismisses the dialog.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.erotiknd.R;

import app.billing.AppConfig;
import app.billing.SessionManager;
import app.model.UserInfo;
import app.util.UiHelper;

public class SymbolDescriptionDialogFragment extends DialogFragment {

    public SymbolDescriptionDialogFragment() {
        // Required empty public constructor
        super();
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {

        final UserInfo server = SessionManager.getInstance().getConnectedServer();

        // Modes 3 and 4 use the _sex layout. Mode 1, any other mode and a missing connected server
        // all keep the default layout.
        int layoutRes = R.layout.fragmentdialog_profilesymboldescription;
        if (server != null) {
            final int serverMode = SessionManager.getInstance().getServerMode();
            if (serverMode == 1) {
                layoutRes = R.layout.fragmentdialog_profilesymboldescription;
            } else if (serverMode == 3 || serverMode == 4) {
                layoutRes = R.layout.fragmentdialog_profilesymboldescription_sex;
            }
        }

        View rootView = inflater.inflate(
                layoutRes, container);

        final TextView descText = (TextView) rootView.findViewById(R.id.sexass_desc);
        // The description view may not exist in the chosen layout, so it is only filled and wired
        // when found.
        if (descText != null) {
            descText.setText(UiHelper.fromHtmlCompat(getString(R.string.sexass_desc)));

            descText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A pageCount of 0 opens profile editing, any other value opens the fake
                    // check; the same event is logged in both cases.
                    if (AppConfig.pageCount == 0) {
                        UiHelper.openEditProfile(getContext());
                    } else {
                        UiHelper.openFakeCheck(getContext());
                    }
                    QuatschaApp.trackEvent("profile", "infodialog_dofakecheck", "", 0L);
                }
            });
        }

        final View accContainer = rootView.findViewById(R.id.sexass_container);
        // The container is optional in the layout; when present its visibility follows
        // AppConfig.privacyChecked each time the view is created.
        if (accContainer != null) {
            accContainer.setVisibility(AppConfig.privacyChecked ? View.VISIBLE : View.GONE);
        }

        rootView.findViewById(R.id.home_status_close).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                try {
                    dismiss();
                } catch (Exception e) {}
            }
        });

        return rootView;
    }
}
