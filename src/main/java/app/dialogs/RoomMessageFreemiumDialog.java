/*
 * Shows a title-less prompt with buttons for a fake check, a profile picture and an upgrade; each
 * opens its screen and logs tracking events under "billing". The action buttons leave the dialog
 * open, and only the close view dismisses it after logging two close events.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.erotiknd.R;

import app.billing.AppConfig;
import app.util.UiHelper;

public class RoomMessageFreemiumDialog extends DialogFragment {

    public RoomMessageFreemiumDialog() {
        // Required empty public constructor
        super();
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragmentdialog_roommsgfreemium, container);

        final Button fc = (Button) rootView.findViewById(R.id.rmf_dofakecheck);
        fc.setText(UiHelper.fromHtmlCompat(this.getString(R.string.entermessage_roommsg_freemium_fakecheck)));
        fc.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                UiHelper.openFakeCheck(getContext());
                QuatschaApp.trackEvent("billing", "roommsg_dofakecheck", "", 0L);
            }
        });

        final Button picButton = (Button) rootView.findViewById(R.id.rmf_setprofilepic);
        // The picture option is offered only after AppConfig.privacyAccepted is set; otherwise the
        // button is hidden and gets no click handler.
        if (AppConfig.privacyAccepted) {
            picButton.setText(UiHelper.fromHtmlCompat(this.getString(R.string.entermessage_roommsg_freemium_pic)));
            picButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UiHelper.openEditProfileSubpage(getActivity(), 9);
                    QuatschaApp.trackEvent("billing", "roommsg_setprofilepic", "", 0L);
                }
            });
        } else {
            picButton.setVisibility(View.GONE);
        }

        final Button premiumButton = (Button) rootView.findViewById(R.id.rmf_premium);
        premiumButton.setText(UiHelper.fromHtmlCompat(this.getString(R.string.entermessage_roommsg_freemium_premium)));
        premiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the upgrade screen and logs two events for the same click, one
                // feature-numbered and one specific to this prompt.
                UiHelper.openUpgrade(getActivity());
                QuatschaApp.trackEvent("billing", "openBillingFeature_46", "", 0L);
                QuatschaApp.trackEvent("billing", "roommsg_premium", "", 0L);
            }
        });

        rootView.findViewById(R.id.home_status_close).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The tracking calls sit inside the try block, so an exception while logging also
                // skips the dismiss, and any exception is swallowed.
                try {
                    QuatschaApp.trackEvent("billing", "cancelpopBillingFeature_46", "", 0L);
                    QuatschaApp.trackEvent("billing", "roommsg_close", "", 0L);
                    dismiss();
                } catch (Exception e) {}
            }
        });

        return rootView;
    }
}
