/*
 * Shows a fixed help layout in a title-less dialog whose only behavior is a close button.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import at.meldalin.quatscha.erotiknd.R;

public class EventHelpDialog extends DialogFragment {

    public EventHelpDialog() {
        // Set style with styleNoTitle to remove title bar
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragmentdialog_activityeventhelp, container);
        view.findViewById(R.id.home_status_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Errors from dismiss(), for example once the fragment's state is saved, are
                // ignored so a late tap does not crash.
                try {
                    dismiss();
                } catch (Exception e) { }
            }
        });
        return view;
    }
}
