/*
 * Shows another user's interests, passed serialized under "other", in a title-less dialog and
 * opens that user's profile on tap.
 */
package app.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import at.meldalin.quatscha.activities.ProfileActivity;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.ProfileInterestsView;

public class CommonInterestsDialog extends DialogFragment {
    /**
     * Kept in a field so the click handler can read the user id.
     */
    private Profile user;
    public CommonInterestsDialog() {
        // Set style with styleNoTitle to remove title bar
        setStyle(STYLE_NO_TITLE, 0);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.user = (Profile) getArguments().getSerializable("other");
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragmentdialog_commoninterests, container);
        // Index 0 puts the interests view ahead of the layout's inflated children.
        layout.addView(new ProfileInterestsView(getActivity(), this.user, true), 0);

        layout.findViewById(R.id.commoninterests).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens the profile screen with the user id and "a.c.openproftab" set to 1,
                    // then closes; any exception is swallowed, so the tap simply does nothing
                    // more.
                    Intent intent = new Intent(getActivity(), ProfileActivity.class);
                    intent.putExtra("a.c.user_id", user.getUserId());
                    intent.putExtra("a.c.openproftab", 1);
                    startActivity(intent);
                    dismiss();
                } catch (Exception e) { }
            }
        });

        return layout;
    }
}
