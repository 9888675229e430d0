/*
 * A boolean preference row that inflates a title, an HTML summary and a SwitchNDView, where the
 * switch's RIGHT status stands for true. The switch's own click, fired by its tap and fling
 * handling after it changes status, stores the new state. A click on the row flips the switch
 * itself and stores the result. The summary attribute is required, and setSummaryOnClickListener
 * only works after bindTitle has run.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.util.UiHelper;
import at.meldalin.quatscha.erotiknd.R;

public class SwitchPreferenceView extends PreferenceView {

	private String summaryText;
	private TextView summaryView;

	public SwitchPreferenceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void applyAttributes(TypedArray a) {
		super.applyAttributes(a);
		// Reads styled attribute index 3; an empty or missing summary throws while the view is
		// being inflated.
		summaryText = a.getString(3);
		if (TextUtils.isEmpty(summaryText))
			throw new IllegalStateException("prefsummary not set!");
	}

	@Override
	protected void setupView(Context ctx) {
		LayoutInflater inflater = LayoutInflater.from(ctx);
		View view = inflater.inflate(R.layout.view_switchpreference, this);
		bindTitle(view);
	}

	@Override
	protected void bindTitle(View view) {
		super.bindTitle(view);
		summaryView = (TextView) view.findViewById(R.id.pref_summary);
		summaryView.setText(UiHelper.fromHtmlCompat(summaryText));

		final boolean pref = this.getBooleanPref(false);
		final SwitchNDView switchView = (SwitchNDView) view
				.findViewById(R.id.pref_switch);
		// Gray on the left and blue on the right; only the right side gets a tick icon.
		switchView.setColors(R.color.block_grey, R.color.blue, R.color.grey);
		switchView.setIcons(null, BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_action_tick));
		// The stored preference, with false as the default, sets the initial knob side.
		switchView.setStatus(pref ? SwipeStatusView.Status.RIGHT : SwipeStatusView.Status.LEFT);
		switchView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// SwitchNDView calls performClick only after setStatus, so getStatus already
				// reflects the new side here.
				if (switchView.getStatus() == SwipeStatusView.Status.RIGHT) {
					putBooleanPref(true);
				} else {
					putBooleanPref(false);
				}
			}
		});

		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the current side, then moves the switch and the stored value together to
				// the opposite side.
				if (switchView.getStatus() == SwipeStatusView.Status.RIGHT) {
					switchView.setStatus(SwipeStatusView.Status.LEFT);
					putBooleanPref(false);
				} else {
					switchView.setStatus(SwipeStatusView.Status.RIGHT);
					putBooleanPref(true);
				}
			}
		});
	}
	
	
	/**
	 * Valid only after bindTitle has run, because summaryView is null before then.
	 */
	public void setSummaryOnClickListener (View.OnClickListener listener)
	{
		summaryView.setOnClickListener(listener);
	}
	

}
