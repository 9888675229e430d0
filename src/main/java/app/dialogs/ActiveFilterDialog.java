/*
 * Shows a title-less dialog whose message comes from the "a.c.text" argument rendered as HTML,
 * plus up to two optional action links and a close button. The "a.c.dfc" and "a.c.spp" boolean
 * arguments each reveal one link, and both default to false; a link left off keeps the visibility
 * its layout gives it and gets no click handler. Each visible link opens its target screen and
 * then records a tracking event under "entermessage".
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.util.UiHelper;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.erotiknd.R;

public class ActiveFilterDialog extends DialogFragment {

    public ActiveFilterDialog() {
        // Set style with styleNoTitle to remove title bar
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragmentdialog_activefilter, container);

        ((TextView) view.findViewById(R.id.activefilter_text)).setText(UiHelper.fromHtmlCompat(getArguments().getString("a.c.text")));
        View v = view.findViewById(R.id.activefilter_dofakecheck);
        if(getArguments().getBoolean("a.c.dfc", false)) {
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiHelper.openFakeCheck(getContext());
                    QuatschaApp.trackEvent("entermessage", "dofakecheck", "", 0L);
                }
            });
        }
        v = view.findViewById(R.id.activefilter_setprofilepic);
        if(getArguments().getBoolean("a.c.spp", false)) {
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiHelper.openEditProfileSubpage(getActivity(), 9);
                    QuatschaApp.trackEvent("entermessage", "setprofilepic", "", 0L);
                }
            });
        }

        view.findViewById(R.id.home_status_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An exception thrown by dismiss(), for example once the fragment's state has been
                // saved, is swallowed, so the tap then just does nothing.
                try {
                    dismiss();
                } catch (Exception e) { }
            }
        });

        return view;
    }
}
