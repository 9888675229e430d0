/*
 * Shows a one-line profile summary of gender abbreviation, age, location name and an online
 * marker, separated by dots. init inflates the horizontal, centred layout and caches the texts and
 * dots. bindProfile hides each part that has no value, shows a dot only where its conditions hold,
 * and can switch the texts and dots to grey.
 */
package at.meldalin.quatscha.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import app.util.UiHelper;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.entities.Profile.Gender;
import at.meldalin.quatscha.erotiknd.R;

public class UserProfileShortView extends LinearLayout {
    private TextView genderText, ageText, locationText, onlineText;
    private View dot1, dot2, dot3;

    public UserProfileShortView(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    /**
     * Inflates into this layout, so the lookups below find this view's own children.
     */
    public void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);

        View inflatedView = inflater.inflate(R.layout.view_userprofileshort, this);

        genderText = (TextView)inflatedView.findViewById(R.id.userprofileshort_gender);
        ageText = (TextView)inflatedView.findViewById(R.id.userprofileshort_age);
        locationText = (TextView)inflatedView.findViewById(R.id.userprofileshort_location);
        onlineText = (TextView)inflatedView.findViewById(R.id.userprofileshort_online);

        dot1 = inflatedView.findViewById(R.id.userprofileshort_dot1);
        dot2 = inflatedView.findViewById(R.id.userprofileshort_dot2);
        dot3 = inflatedView.findViewById(R.id.userprofileshort_dot3);
    }

    @SuppressLint("SetTextI18n")
    public void bindProfile(Profile.Gender gender, int age, int location, boolean tempOnline, boolean grey) {
        // Gender.Unknown, a non-positive age and a non-positive location each hide their text.
        if (gender != Gender.Unknown) {
            genderText.setText(UiHelper.getGenderAbbreviation(gender));
            genderText.setVisibility(View.VISIBLE);
        } else genderText.setVisibility(View.GONE);

        if (age > 0) {
            ageText.setText(age + "");
            ageText.setVisibility(View.VISIBLE);
        } else ageText.setVisibility(View.GONE);

        if (location > 0) {
            // The location number is turned into text with UiHelper.getUserName.
            locationText.setText(UiHelper.getUserName(location));
            locationText.setVisibility(View.VISIBLE);
        } else locationText.setVisibility(View.GONE);

        // dot1 needs both gender and age, and dot2 needs both gender and location. With no gender,
        // neither dot appears even when age and location are shown.
        dot1.setVisibility(age > 0 && gender != Gender.Unknown ? View.VISIBLE : View.GONE);
        dot2.setVisibility(location > 0 && gender != Gender.Unknown ? View.VISIBLE : View.GONE);

        // The online marker and its dot are shown or hidden together.
        if (tempOnline) {
            dot3.setVisibility(View.VISIBLE);
            onlineText.setVisibility(VISIBLE);
        }
        else {
            dot3.setVisibility(View.GONE);
            onlineText.setVisibility(GONE);
        }

        // Only the grey case sets colours; when it is false, the colours stay as they were.
        if (grey) {
            genderText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_grey));
            ageText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_grey));
            locationText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_grey));
            dot1.setBackgroundResource(R.drawable.peoplelistitem_dot_grey);
            dot2.setBackgroundResource(R.drawable.peoplelistitem_dot_grey);
            dot3.setBackgroundResource(R.drawable.peoplelistitem_dot_grey);
        }
    }
}
