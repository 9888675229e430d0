/*
 * A tappable row with a title. Once showConfirmDialog has been called, a tap opens a yes/no
 * ConfirmDialogFragment, and choosing yes calls the registered LeaveListener.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import at.meldalin.quatscha.erotiknd.R;
import app.dialogs.ConfirmDialogFragment;

public class LeaveView extends RelativeLayout {
	private TextView	titleView;
	private LeaveListener leaveListener;
	public interface LeaveListener {
		void onLeave();
	}
	public LeaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Calling this again would inflate a second copy of the layout into the view; the constructor
	 * already calls it once.
	 */
	public void init(Context context) {
		LayoutInflater vi = LayoutInflater.from(context);
		final View view = vi.inflate(R.layout.view_leave, this);
		this.setBackgroundResource(R.drawable.selectlang_background);


		titleView = (TextView) view.findViewById(R.id.leave_title);

	}
	/**
	 * Only installs the click handler, and no dialog is shown until the row is tapped. A later
	 * call replaces the titles and fragment manager.
	 */
	public void showConfirmDialog(final int titleRes, final int messageRes, final FragmentManager fragmentManager) {
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new ConfirmDialogFragment.ConfirmDialogBuilder()
						.setTitleRes(titleRes)
						.setMessageRes(messageRes)
						.setNegativeRes(R.string.No)
						.setPositiveRes(R.string.Yes)
						.setPositiveListener(new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The listener is read when yes is chosen, so it can be set or
								// replaced at any time before then; with none set, yes does
								// nothing.
								if(leaveListener != null) {
									leaveListener.onLeave();
								}
							}
						}).show(fragmentManager, "leave");
			}
		});

	}
	public void setLeaveClickedListener(LeaveListener leaveListener) {
		this.leaveListener = leaveListener;
	}
	public void setText(int textRes) {
		titleView.setText(textRes);
	}

}
