/*
 * Shows a system message with an optional time label on a white background. The constructor
 * inflates the layout into this view and keeps both text views, which setMessage and showTime fill
 * later.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.quatscha.erotiknd.R;

public class GroupSystemMessageView extends RelativeLayout {
    private TextView messageText;
    private TextView timeText;


    public GroupSystemMessageView(Context c) {
        super(c);
        setBackgroundColor(getResources().getColor(R.color.white));
        View root = LayoutInflater.from(c).inflate(R.layout.view_groupsystemmessage, this);

        int m = getResources().getDimensionPixelSize(R.dimen.element_margin);
        setPadding(0, 0, 0, m);


        messageText = (TextView) root.findViewById(R.id.gsm_message);
        timeText = (TextView) root.findViewById(R.id.gsm_time);

    }

    /**
     * When b is false the label is removed from layout and its text is left as it was, so an old
     * time stays hidden until it is shown again.
     */
    public void showTime(String text, boolean b) {
        if (b) {
            timeText.setVisibility(VISIBLE);
            timeText.setText(text);
        } else {
            timeText.setVisibility(GONE);
        }

    }

    public void setMessage(String text) {
        messageText.setText(text);
    }


}
