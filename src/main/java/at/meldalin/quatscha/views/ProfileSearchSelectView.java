/*
 * Builds one collapsible search filter for a select-type attribute: a title, a body with one
 * SelectOptionView per offered option, and a summary shown while collapsed. An option click
 * rebuilds a SelectValue from all checked options and stores it in search.filters under the
 * attribute id. For attributes without an attribute kind, that store is gated by a freemium check.
 * The attribute is kept as this view's tag.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.model.Banner;
import app.util.UiHelper;
import at.meldalin.quatscha.common.UserSearch;
import at.meldalin.quatscha.entities.SearchAttribute;
import at.meldalin.quatscha.entities.SelectValue;
import at.meldalin.quatscha.erotiknd.R;

public class ProfileSearchSelectView extends LinearLayout {
    private TextView fillInfoView;
    private ImageView collapseIcon;
    private LinearLayout body;

    public ProfileSearchSelectView(Context context, final SearchAttribute attribute, final UserSearch search, int kind, boolean last) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);

        setTag(attribute);

        final View root = LayoutInflater.from(context).inflate(R.layout.view_profilesearchattribute_select, this);
        TextView title = root.findViewById(R.id.profilesearchattribute_select_title);
        fillInfoView = root.findViewById(R.id.profilesearchattribute_select_fillinfo);
        collapseIcon = root.findViewById(R.id.profilesearchattribute_select_collapse);

        root.findViewById(R.id.profilesearchattribute_select_collapse_line).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapses when the body is visible and expands otherwise, so the line acts as a
                // toggle.
                setCollapsed(body.getVisibility() == View.VISIBLE);
            }
        });

        body = root.findViewById(R.id.profilesearchattribute_select_body);

        title.setText(attribute.label);

        final OnClickListener l = new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Attributes with an attribute kind always store the value; others store it only
                // when freemium feature 6 passes the check.
                if (attribute.hasAttributeKind() || UiHelper.checkFreemiumFeature(6, context, ((FragmentActivity) context).getSupportFragmentManager())) {
                    final SelectValue value = getValue();
                    search.filters.put(attribute.attributeId, value);
                }

                // A second check, with false as its last argument, decides whether to undo the
                // click: when it fails and the clicked view is a CheckBox, its checked state is
                // flipped back.
                if (attribute.hasAttributeKind() || UiHelper.checkFreemiumFeature(6,
                        context, ((FragmentActivity) context).getSupportFragmentManager(), false)) {
                } else {
                    // revert the toggle when the feature is not available
                    if (v instanceof CheckBox) {
                        final CheckBox cb = (CheckBox) v;
                        cb.setChecked(!cb.isChecked());
                    }
                }
            }
        };

        // Initial checked states come from the value already saved in the search for this
        // attribute.
        final SelectValue vValue = (SelectValue) attribute.getSearchValue(search);

        boolean first = true;

        // Options whose isEnabled() returns true are skipped, and so are special options when kind
        // is 8; every shown option except the first gets true as its second constructor argument.
        for (Banner b : attribute.options) {
            if (b.isEnabled()) continue;
            if (kind == 8 && b.isSpecial()) continue;

            SelectOptionView optionView = new SelectOptionView(context, !first, b.text, vValue.isSet(b.type), b.type);
            body.addView(optionView);
            optionView.setOnClickListener(l);

            first= false;
        }

        // The last filter in a list shows the special separator in place of the normal one.
        View sep = root.findViewById(R.id.profilesearchattribute_separator);
        View sepSpecial = root.findViewById(R.id.profilesearchattribute_separatorSPECIAL);
        sep.setVisibility(last ? View.GONE : View.VISIBLE);
        sepSpecial.setVisibility(last ? View.VISIBLE : View.GONE);
    }

    public void setCollapsed(boolean com) {
        body.setVisibility(com ? View.GONE : View.VISIBLE);
        collapseIcon.setImageResource(com ?
                R.drawable.nd_light_navigation_expand : R.drawable.nd_light_navigation_collapse);
        fillInfoView.setText(com ? " (" + getSummary() + ")" : "");
    }

    /**
     * Counts only SelectOptionView children. None checked gives the all-the-same text, all checked
     * gives the all-selected text, and otherwise, e.g. 2 of 5, gives "2 " plus the selected text.
     * An empty body has 0 checked, so it also gets the all-the-same text.
     */
    public String getSummary() {
        int all = 0;
        int checked = 0;
        for (int i = 0;i < body.getChildCount(); i++) {
            final View v = body.getChildAt(i);
            if (v instanceof SelectOptionView) {
            	all++;
                final SelectOptionView o = (SelectOptionView) v;
                if (o.isChecked()) {
                    checked++;
                }
            }
        }

        if (checked == 0) {
            return getResources().getString(R.string.search_allthesame);
        }

        if (checked == all) {
            return getResources().getString(R.string.search_allselected);
        }


        return Integer.toString(checked) + " " + getResources().getString(R.string.search_selected);
    }

    public SelectValue getValue() {
        // Sized by the body's child count; each checked option sets its view id in the value.
        final SelectValue value = SelectValue.ofSize(body.getChildCount());

        for (int i = 0;i < body.getChildCount(); i++) {
            final View v = body.getChildAt(i);
            if (v instanceof SelectOptionView) {
                final SelectOptionView o = (SelectOptionView) v;
                if (o.isChecked()) {
                    value.set(o.getId());
                }
            }
        }

        return value;
    }
}
