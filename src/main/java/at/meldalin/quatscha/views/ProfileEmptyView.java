/*
 * Builds an empty-profile placeholder with a caption and a button that has text and a left icon;
 * the whole vertical layout is made clickable and receives the listener, not the button itself.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.quatscha.erotiknd.R;

public class ProfileEmptyView extends LinearLayout {
    public ProfileEmptyView(Context context, String caption, String button, View.OnClickListener l, int icon) {
        super(context);

        setOrientation(LinearLayout.VERTICAL);
        setClickable(true);

        View view = LayoutInflater.from(context).inflate(R.layout.view_profileempty, this);

        TextView text = (TextView)view.findViewById(R.id.profileempty_text);
        Button clickBtn = (Button)view.findViewById(R.id.profileempty_click);

        text.setText(caption);
        // icon is a drawable resource id for the left slot; the zeros leave the other slots
        // without a drawable.
        clickBtn.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        clickBtn.setText(button);
        setOnClickListener(l);
    }
}
