/*
 * A FrameLayout that inflates a title, a subtitle and a help view into itself; callers set both
 * texts and may recolor the subtitle, and the help view is shown only when a click listener is
 * given for it.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import at.meldalin.quatscha.erotiknd.R;

public class EditProfileAreaView extends FrameLayout {

    private TextView titleText;
    private TextView subtitleText;
    private TextView helpView;

    public EditProfileAreaView(Context context) {
        this(context, null);
    }

    public EditProfileAreaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditProfileAreaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public void initViews(Context context) {
        // Passing this as root attaches the inflated children to this view, so the lookups below
        // search them.
        View view = LayoutInflater.from(context).inflate(R.layout.view_editprofile_area, this);
        titleText = view.findViewById(R.id.editprofilearea_text1);
        subtitleText = view.findViewById(R.id.editprofilearea_text2);
        helpView = view.findViewById(R.id.editprofilearea_help);
    }

    // The optional trailing argument is a color resource for the second text
    public void setTexts(String text1, String text2, int... textColor1) {
        titleText.setText(text1);
        subtitleText.setText(text2);
        if (textColor1.length > 0) {
            // Only the first extra argument is read, as a color resource id; with none given, the
            // subtitle keeps its current color.
            subtitleText.setTextColor(getResources().getColor(textColor1[0]));
        }
    }

    public void setHelpClickListener(OnClickListener listener) {
        helpView.setVisibility(VISIBLE);
        helpView.setOnClickListener(listener);
    }
}
