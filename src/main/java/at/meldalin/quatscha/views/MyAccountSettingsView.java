/*
 * A vertical row showing a title above a value. Both are set together, either from string resource
 * ids or from plain strings.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.quatscha.erotiknd.R;

public class MyAccountSettingsView extends LinearLayout {
	private TextView	titleView;
	private TextView	valueView;

	public MyAccountSettingsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void init(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.element_margin_half));
		this.setBackgroundResource(R.drawable.selectlang_background);

		LayoutInflater vi = LayoutInflater.from(context);
		final View view = vi.inflate(R.layout.view_myaccountsettings, this);

		titleView = (TextView) view.findViewById(R.id.mas_title);
		valueView = (TextView) view.findViewById(R.id.mas_value);
	}
	
	/**
	 * Both arguments must be string resource ids.
	 */
	public void setTitleAndValueRes(int titleRes, int valueRes) {
		titleView.setText(titleRes);
		valueView.setText(valueRes);
	}
	
	/**
	 * Despite their names, both parameters are plain strings, not resource ids.
	 */
	public void setTitleAndValue(String titleRes, String valueRes) {
		titleView.setText(titleRes);
		valueView.setText(valueRes);
	}
}
