/*
 * Shows a search attribute's options as a grid of round icons with labels, with selected options
 * on a green background and the others on grey. The constructor picks an icon table from qrType
 * and a separator style from iconsType. populateIcons then filters the options, lays them out in
 * rows sized to the display width, and, unless read-only, toggles an option on tap. A tap updates
 * the shared SelectValue, rebuilds the grid, stores the value in the optional UserSearch filter
 * cache and posts an AttributeChangedEvent on the default EventBus.
 */
package at.meldalin.quatscha.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.billing.SessionManager;
import de.greenrobot.event.EventBus;
import app.events.AttributeChangedEvent;
import app.model.Banner;
import app.util.UiHelper;
import at.meldalin.quatscha.common.UserSearch;
import at.meldalin.quatscha.entities.SearchAttribute;
import at.meldalin.quatscha.entities.SelectValue;
import at.meldalin.quatscha.erotiknd.R;

import java.util.ArrayList;
import java.util.List;

public class ProfileInfoAttributeIconsView extends LinearLayout {
	private SearchAttribute attributes;
	private TextView title;
	private LinearLayout container;
	/**
	 * Drawables indexed by an option's position in attributes; that position must be below the
	 * table length of 6 or 12. The table stays null for qrType values other than 1 and 3.
	 */
	private int[] iconIds;
	/**
	 * The iconsType from the constructor: 1 makes the grid read-only, and 3 gates taps behind a
	 * freemium check.
	 */
	private int attributeType;

	public ProfileInfoAttributeIconsView(Context context, int iconsType, int qrType, SearchAttribute attributes) {
		super(context);
        
        setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.element_margin_half);
        setPadding(0, 0, 0, padding);

		View inflatedView = LayoutInflater.from(context).inflate(R.layout.view_profileinfoattribute_icons, this);
        this.attributes = attributes;
        this.attributeType = iconsType;

        title = (TextView)inflatedView.findViewById(R.id.piai_title);
        container = (LinearLayout)inflatedView.findViewById(R.id.piai_container);

        // qrType 1 uses six profile icons, with a separate set when the server mode is 4; qrType 3
        // uses twelve toy icons.
        if (qrType == 1) {
			iconIds = new int[6]; 
			
			if (SessionManager.getInstance().getServerMode() == 4) {
				iconIds[0] = R.drawable.social_profile_pos_01_xb;
				iconIds[1] = R.drawable.social_profile_pos_02_xb;
				iconIds[2] = R.drawable.social_profile_pos_03_xb;
				iconIds[3] = R.drawable.social_profile_pos_04_xb;
				iconIds[4] = R.drawable.social_profile_pos_05_xb;
				iconIds[5] = R.drawable.social_profile_pos_06_xb;			
			} else {
				iconIds[0] = R.drawable.social_profile_pos_01;
				iconIds[1] = R.drawable.social_profile_pos_02;
				iconIds[2] = R.drawable.social_profile_pos_03;
				iconIds[3] = R.drawable.social_profile_pos_04;
				iconIds[4] = R.drawable.social_profile_pos_05;
				iconIds[5] = R.drawable.social_profile_pos_06;
			}
					
		} else if (qrType == 3) {		
			iconIds = new int[12];		
			iconIds[0] = R.drawable.ic_toy_01;
			iconIds[1] = R.drawable.ic_toy_02;
			iconIds[2] = R.drawable.ic_toy_03;
			iconIds[3] = R.drawable.ic_toy_04;
			iconIds[4] = R.drawable.ic_toy_05;
			iconIds[5] = R.drawable.ic_toy_06;
			iconIds[6] = R.drawable.ic_toy_07;
			iconIds[7] = R.drawable.ic_toy_08;
			iconIds[8] = R.drawable.ic_toy_09;
			iconIds[9] = R.drawable.ic_toy_10;
			iconIds[10] = R.drawable.ic_toy_11;
			iconIds[11] = R.drawable.ic_toy_12;
		}

        View aOrientationSeparator = inflatedView.findViewById(R.id.piai_sep_typeA);
        View bOrientationSeparator = inflatedView.findViewById(R.id.piai_sep_typeB);

        // Exactly one of the two separators is visible: A for iconsType 3, B otherwise.
        aOrientationSeparator.setVisibility(iconsType == 3 ? View.VISIBLE : View.GONE);
        bOrientationSeparator.setVisibility(iconsType == 3 ? View.GONE : View.VISIBLE);
    }

	public void populateIcons(final SelectValue selected, final UserSearch filterCache) {
        boolean isReadOnly = attributeType == 1;
		
		Resources res = getResources();
        // Each cell is the icon size plus half a margin on both sides; the number of columns that
        // fit and half the leftover width give a centring padding. For example, a 1080 px display
        // and 200 px cells give 5 columns and (1080 - 1000) / 2 = 40 px of padding. The context
        // must be an Activity for the width lookup.
        int itemWidth = res.getDimensionPixelSize(R.dimen.iconelement_imagesize) + res.getDimensionPixelSize(R.dimen.element_margin_half) * 2;
        int displayWidth = UiHelper.getDisplayWidth((Activity)getContext());
        int itemCols = displayWidth / itemWidth;
        int padding = (displayWidth - itemWidth * itemCols) / 2;
		
		// read-only views show only the selected options
		List<Banner> items = new ArrayList<Banner>();
		for (Banner item : attributes.options) {
            if (!isReadOnly || selected.isSet(item.type)) {
                items.add(item);
            }
		}
		
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Clearing first lets populateIcons run again after a toggle without duplicating rows.
		container.removeAllViews();
        if (!isReadOnly) {
            container.setPadding(padding, 0, 0, 0);
        } else {
            // Read-only grids are not centred but indented by a full margin minus the half margin
            // each cell already carries.
            container.setPadding(res.getDimensionPixelSize(R.dimen.element_margin) - res.getDimensionPixelSize(R.dimen.element_margin_half), 0, 0, 0);
        }
        int iconPadding = res.getDimensionPixelSize(R.dimen.iconelement_padding);

		int i = 0;
		// i advances only in the inner loop, so each row takes up to itemCols items and the last
		// row may be shorter.
		while (i < items.size()) {
			LinearLayout row = new LinearLayout(getContext());
			for (int col = 0; col < itemCols && i < items.size(); i++, col++) {
				final Banner item = items.get(i);
				// Inflated without a parent, so the layout params on the cell's root from XML are
				// not applied.
				View itemView = inflater.inflate(R.layout.view_profileinfoattribute_iconelement, null);
				ImageView icon = (ImageView)itemView.findViewById(R.id.piaie_icon);
				TextView text = (TextView)itemView.findViewById(R.id.piaie_text);
				icon.setImageResource(iconIds[attributes.indexOfOption(item.type)]);
	            if (selected.isSet(item.type)) {
	                icon.setBackgroundResource(R.drawable.nd_circle_inner_green);
				} else {
					icon.setBackgroundResource(R.drawable.nd_circle_inner_grey);
				}
				icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
				text.setText(item.text);
				if (!isReadOnly) {
					itemView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// For attributeType 3 the freemium check for feature 6 must pass
							// before anything changes; the context must be an AppCompatActivity
							// here.
							if (attributeType == 3) {
								if (!UiHelper.checkFreemiumFeature(6, getContext(), ((AppCompatActivity)getContext()).getSupportFragmentManager())) {
									return;
								}
							}
	                        if (selected.isSet(item.type)) {
	                            selected.unset(item.type);
	                        } else {
	                            selected.set(item.type);
	                        }
	                        // The selection is changed in place before the rebuild, so both the
	                        // redraw and the cache see the new state.
	                        populateIcons(selected, filterCache);
	                        if (filterCache != null) {
	                            filterCache.filters.put(ProfileInfoAttributeIconsView.this.attributes.attributeId, selected);
	                        }
							EventBus.getDefault().post(new AttributeChangedEvent(ProfileInfoAttributeIconsView.this.attributes.attributeId, selected));
						}
					});
				}
				row.addView(itemView);
			}
			container.addView(row);
		}
	}

	public void setTitle(String text) {
		title.setText(text);
	}
}
