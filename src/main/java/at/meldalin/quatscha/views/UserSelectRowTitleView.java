/*
 * Inflates a simple title row over the app background colour and exposes setTitle to change its
 * single text.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.quatscha.erotiknd.R;

public class UserSelectRowTitleView extends RelativeLayout {

    private TextView titleView;

    public UserSelectRowTitleView(Context context) {
        super(context);
        // The background is set on this layout itself, so it shows behind the inflated content.
        this.setBackgroundColor(getResources().getColor(R.color.background));
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.view_userselectrowtitle, this);
        titleView = (TextView) contentView.findViewById(R.id.usrowtitle_title);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
