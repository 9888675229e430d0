/*
 * Shows the fake-check instructions: a text with the sender id in bold, the user's profile
 * picture, and two buttons that open the same chooser (take a picture or pick from the gallery).
 * Up and down arrows fling the scroll view between three snap offsets: top, the middle marker and
 * the bottom marker. A scroll listener hides the up arrow near the top, and hides the down arrow
 * once the help button's top comes into view. SmoothScroller animates each fling by reposting
 * itself on the scroll view until its OverScroller finishes.
 */
package app.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.TextView;

import at.meldalin.quatscha.activities.FakeCheckActivity;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.ObservableScrollView;
import at.meldalin.quatscha.views.QuatschaImageView;

import app.billing.AppConfig;
import app.billing.SessionManager;
import app.dialogs.ListDialog;
import app.util.OnScrollChangedListener;
import app.util.UiHelper;
import app.base.BaseFragment;

public class FakeCheckFragment extends BaseFragment {

	private ObservableScrollView scrollView;
	private LinearLayout scrollUpView;
	/**
	 * Filled lazily on the first arrow click, because the markers' getTop values are only
	 * meaningful after layout; once filled it is reused, so later layout changes are not picked
	 * up.
	 */
	private float[] scrollPositions = null;
	private View scrollMarkerMiddle;
	private View scrollMarkerBottom;
	private View helpButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	// Flings down to the first snap position below the current scroll offset
	private void scrollToNextPosition() {
		int i=0;
		if( scrollPositions == null ) {
			scrollPositions = new float[]{0, scrollMarkerMiddle.getTop(), scrollMarkerBottom.getTop()};
		}
		float cpos = scrollView.getScrollY();
		// Picks the first offset strictly below the current scroll position in the page. With
		// offsets {0, 800, 1600} and scrollY 800, i stops at 2 and the target is 1600.
		for (i = 0; i < scrollPositions.length; i++) {
			if( scrollPositions[i] > cpos ) {
				break;
			}
		}
		// If no offset is greater (scrollY at or past the last one), the loop leaves i equal to
		// the length, and the clamp turns that into the last offset.
		new SmoothScroller().fling((int)scrollPositions[i >= scrollPositions.length ? scrollPositions.length-1 : i], 1);
	}
	
	// Flings up to the last snap position above the current scroll offset
	private void scrollToPreviousPosition() {
		int i=0;
		if( scrollPositions == null ) {
			scrollPositions = new float[]{0, scrollMarkerMiddle.getTop(), scrollMarkerBottom.getTop()};
		}
		float cpos = scrollView.getScrollY();
		// Walks backwards to the last offset strictly above the current position in the page. With
		// offsets {0, 800, 1600} and scrollY 800, i stops at 0 and the target is 0.
		for (i = scrollPositions.length-1; i >= 0; i--) {
			if( scrollPositions[i] < cpos ) {
				break;
			}
		}
		// Direction -1 makes the fling velocity negative, so the animation moves upward.
		new SmoothScroller().fling((int)scrollPositions[i >= scrollPositions.length ? scrollPositions.length-1 : i], -1);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_fakecheck, container, false);
		
		TextView t = (TextView)rootView.findViewById(R.id.fakecheck_text1);
		t.setText(UiHelper.fromHtmlCompat(getString(R.string.editprofile_fakecheck_text3, "<b>"+AppConfig.gcmSenderId+"</b>")));
		
		QuatschaImageView userImage = (QuatschaImageView)rootView.findViewById(R.id.fakecheck_profilepic);
		userImage.setThreadHandler(threadHandler);
		UiHelper.setProfileImage(SessionManager.getInstance().getUser(), userImage, 2);
		
		helpButton = rootView.findViewById(R.id.fakecheck_helpbutton);
		scrollUpView = (LinearLayout)rootView.findViewById(R.id.fakecheck_scrollup);
		final View scrollDownView = rootView.findViewById(R.id.fakecheck_scrolldown);
		scrollView = (ObservableScrollView)rootView.findViewById(R.id.fakecheck_scrollview);
		scrollView.setScrollViewListener(new OnScrollChangedListener() {
			
			@Override
			public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
				// The up arrow shows only after at least 100 pixels of scrolling.
				scrollUpView.setVisibility(y < 100 ? View.GONE : View.VISIBLE);
				// The down arrow stays visible while the help button's top is at or below the
				// bottom edge of the visible area. With top 2000, scrollY 500 and height 1200, the
				// value is 300, which is at least 0, so the arrow is visible.
				scrollDownView.setVisibility(helpButton.getTop() - FakeCheckFragment.this.scrollView.getScrollY() - FakeCheckFragment.this.scrollView.getHeight() >= 0 ? View.VISIBLE : View.GONE);
			}
		});
		scrollMarkerMiddle = rootView.findViewById(R.id.fakecheck_scrollpos2);
		scrollMarkerBottom = rootView.findViewById(R.id.fakecheck_scrollpos3);
		
		scrollDownView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				scrollToNextPosition();
			}
		});
		scrollUpView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				scrollToPreviousPosition();
			}
		});
		
		// Called with "camdiag", the same tag the chooser below is shown under.
		dismissDialog("camdiag");
		
		View uploadFakeCheck1 = rootView.findViewById(R.id.fakecheck_doit1);
		View uploadFakeCheck2 = rootView.findViewById(R.id.fakecheck_doit2);
		
		final View.OnClickListener fakeCheckButtonListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Item order matters: index 0 (take a picture) and index 1 (gallery) are what the
				// switch below matches on.
				String[] fileActions = new String[]{getString(R.string.upload_popup_pic),getString(R.string.upload_buttonselect)};
				
				new ListDialog.ListDialogBuilder()
				.setCancelable(true)
				.setItems(fileActions)
				.setTitle(R.string.editprofile_fakecheck_doit)
				.setItemListener(new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							((FakeCheckActivity)getActivity()).takePicture();
							break;
							
						case 1:
							UiHelper.openGalleryForResult(getActivity(), 1232, 2, null);
							break;
						}
					}
				})
				.show(getFragmentManager(), "camdiag");
			}
		};
		
		// Both buttons share one listener, so they behave identically.
		uploadFakeCheck1.setOnClickListener(fakeCheckButtonListener);
		uploadFakeCheck2.setOnClickListener(fakeCheckButtonListener);
		
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	private class SmoothScroller implements Runnable {

		private OverScroller scroller;
		private int currentY;

		public SmoothScroller() {
			LinearInterpolator interpolator = new LinearInterpolator();
			// A linear interpolator gives the fling an even speed instead of easing in or out.
			scroller = new OverScroller(getActivity(), interpolator);
		}

		public boolean fling(int y, int direction) {
			// The minimum and maximum Y are both the target, so the fling at 3500 pixels per
			// second in the given direction settles exactly on y. It may overshoot by up to 25
			// pixels and spring back.
			scroller.fling(0, scrollView.getScrollY(), 0, direction * 3500, 0, 0, y, y, 25, 25);
			// Posting queues run() on the UI thread, which then drives the animation frame by
			// frame.
			scrollView.post(this);
			return true;
		}

		@Override
		public void run() {
			// computeScrollOffset returns false once the animation ends, which stops the reposting
			// loop.
			if (scroller.computeScrollOffset()) {
				currentY = scroller.getCurrY();
				scrollView.scrollTo(0, currentY);
				scrollView.post(this);
			}
		}
	}
}
