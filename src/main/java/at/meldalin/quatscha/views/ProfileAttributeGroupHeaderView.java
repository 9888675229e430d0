/*
 * Builds a header for a group of profile attributes. The title is always set, and the second line
 * shows the filled text only when that text is neither null nor empty.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.quatscha.erotiknd.R;

public class ProfileAttributeGroupHeaderView extends LinearLayout {
    public ProfileAttributeGroupHeaderView(Context context, String title, String filled) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);

        View view = LayoutInflater.from(context).inflate(R.layout.view_profileattributegroup_header, this);
        ((TextView)view.findViewById(R.id.profileattributegroupheader_title)).setText(title);
        TextView filledTextView = (TextView)view.findViewById(R.id.profileattributegroupheader_filled);
        if(!TextUtils.isEmpty(filled)){
            filledTextView.setVisibility(VISIBLE);
            filledTextView.setText(filled);
        }else{
            // GONE rather than INVISIBLE, so a missing filled text takes no space under the title.
            filledTextView.setVisibility(GONE);
        }
    }
}
