/*
 * Turns a sideways swipe on a ListView row into a selection of that row's adapter position.
 * onTouch must receive the list's touch events: on down it finds the row and asks canSelect, a
 * move past the slop starts translating the row and cancels the list's own handling, and on up the
 * distance or fling velocity decides whether the row slides out or back. getScrollListener's
 * listener pauses new swipes while the list scrolls by touch. Each slide-out counts in
 * runningAnimations, and when the last ends the collected positions go to onItemsSelected
 * together.
 */
package at.meldalin.quatscha.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

import at.meldalin.quatscha.erotiknd.R;

/**
 * Touch listener for a ListView that selects a row by swiping it sideways. The row's swiping
 * layout (R.id.swiping_layout, else the row itself) follows the finger; released past half the
 * row width, or flung, it slides out and the row's adapter position is reported. Swipes that end
 * while others still slide are reported together.
 */
public class ListSelectionHelper implements View.OnTouchListener {

    /**
     * canSelect filters rows on touch down; onItemsSelected gets positions highest first, after
     * the rows are back in place.
     */
    public interface SelectionCallback {
        boolean canSelect(int position);

        void onItemsSelected(ListView listView, int[] positions);
    }

    private final ListView listView;
    private final SelectionCallback callback;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationTime;

    /**
     * Distance a selected row slides, half of it counting as a selection; read from the list on
     * each touch while below 2, as the list may not be laid out yet.
     */
    private int viewWidth = 1;
    private boolean paused;

    private float downX;
    private float downY;
    private boolean swiping;
    /**
     * touchSlop signed by the drag direction; subtracting it starts the row at 0 instead of
     * jumping by the slop.
     */
    private int swipingSlop;
    private VelocityTracker velocityTracker;
    /**
     * Adapter position, set to INVALID_POSITION by resetTouch.
     */
    private int downPosition;
    private View downView;

    /**
     * Positions of rows that finished sliding, held until runningAnimations is back at 0.
     */
    private final ArrayList<Integer> pendingPositions = new ArrayList<Integer>();
    private int runningAnimations = 0;

    public ListSelectionHelper(ListView listView, SelectionCallback callback) {
        ViewConfiguration configuration = ViewConfiguration.get(listView.getContext());
        this.touchSlop = configuration.getScaledTouchSlop();
        this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        this.maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        this.animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.listView = listView;
        this.callback = callback;
    }

    /**
     * Pauses swiping while the list scrolls by touch.
     */
    public AbsListView.OnScrollListener getScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (viewWidth < 2)
            viewWidth = listView.getWidth();

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // No swipe starts during a touch scroll; returning false leaves the event to the
                // list.
                if (paused)
                    return false;

                // Finds the row under the finger.
                Rect rect = new Rect();
                int[] listViewCoords = new int[2];
                listView.getLocationOnScreen(listViewCoords);
                // Raw screen coordinates minus the list's screen position give list coordinates,
                // as the children's hit rects use.
                int x = (int) motionEvent.getRawX() - listViewCoords[0];
                int y = (int) motionEvent.getRawY() - listViewCoords[1];
                downView = null;
                for (int i = 0; i < listView.getChildCount(); i++) {
                    View child = listView.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        // First visible position plus child index minus header count gives the
                        // adapter position; header rows come out negative and footer rows at or
                        // past the count, so neither can be swiped.
                        downPosition = listView.getFirstVisiblePosition() + i - listView.getHeaderViewsCount();
                        if (downPosition >= 0 && downPosition < listView.getAdapter().getCount()
                                && callback.canSelect(downPosition)) {
                            View swipingLayout = child.findViewById(R.id.swiping_layout);
                            downView = swipingLayout != null ? swipingLayout : child;
                        }
                        // The search ends at the row under the finger even when it cannot be
                        // selected.
                        break;
                    }
                }

                // A velocity tracker exists only for a selectable row; move, up and cancel check
                // it to know whether a swipe may follow.
                if (downView != null) {
                    downX = motionEvent.getRawX();
                    downY = motionEvent.getRawY();
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(motionEvent);
                }
                // Down is never consumed, so the list still handles taps and scrolls.
                return false;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null)
                    break;
                // A cancelled swipe slides the row back without selecting.
                if (downView != null && swiping)
                    downView.animate().translationX(0).setDuration(animationTime).setListener(null);
                resetTouch();
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null)
                    break;

                float deltaX = motionEvent.getRawX() - downX;
                velocityTracker.addMovement(motionEvent);
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean select = false;
                boolean toRight = false;
                // Past half the width the drag direction decides; width 1000 and deltaX -600
                // select and slide the row left.
                if (Math.abs(deltaX) > viewWidth / 2 && swiping) {
                    select = true;
                    toRight = deltaX > 0;
                } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && swiping) {
                    // A fling counts only in the direction of the drag.
                    select = (velocityX < 0) == (deltaX < 0);
                    toRight = velocityTracker.getXVelocity() > 0;
                }
                // Otherwise a fling within the limits, faster sideways than vertical, selects.
                if (select && downPosition != ListView.INVALID_POSITION) {
                    final View selectedView = downView;
                    final int selectedPosition = downPosition;
                    // Counted before the animation starts so onSlideOutEnded waits for this row
                    // too.
                    runningAnimations++;
                    selectedView.animate().translationX(toRight ? viewWidth : -viewWidth)
                            .setDuration(animationTime).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The listener is cleared because the view's animator keeps it
                                    // for later animations of that row.
                                    selectedView.animate().setListener(null);
                                    onSlideOutEnded(selectedView, selectedPosition);
                                }
                            });
                } else if (downView != null && swiping) {
                    // Not selected: a moved row slides back into place.
                    downView.animate().translationX(0).setDuration(animationTime).setListener(null);
                }
                resetTouch();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null || paused)
                    break;

                velocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - downX;
                float deltaY = motionEvent.getRawY() - downY;
                // A swipe starts once x moves past the slop while y moved less than half as far:
                // deltaX 40 with deltaY 15 counts for a slop under 40, deltaY 25 does not.
                if (Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    swipingSlop = (deltaX > 0 ? touchSlop : -touchSlop);
                    // The list's parents must not take over the touch from here on.
                    listView.requestDisallowInterceptTouchEvent(true);

                    // The list must not take the swipe as a press or a scroll.
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL
                            | (motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (swiping) {
                    // The row follows the finger less the slop; returning true keeps the move from
                    // the list.
                    downView.setTranslationX(deltaX - swipingSlop);
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Ends the current touch only; rows keep the translation or animation they already have.
     */
    private void resetTouch() {
        if (velocityTracker != null)
            velocityTracker.recycle();
        velocityTracker = null;
        downX = 0;
        downY = 0;
        downView = null;
        downPosition = ListView.INVALID_POSITION;
        swiping = false;
    }

    /**
     * Reports the selected positions once no row slides any more, highest first, and puts the
     * rows back in place.
     */
    private void onSlideOutEnded(View view, int position) {
        pendingPositions.add(position);
        runningAnimations--;
        // Each row goes back in place when its own slide ends, while its position waits for the
        // others.
        view.setTranslationX(0);
        if (runningAnimations > 0)
            return;

        // Highest first: pending 3, 7, 5 become 7, 5, 3.
        Collections.sort(pendingPositions, Collections.reverseOrder());
        int[] positions = new int[pendingPositions.size()];
        for (int i = 0; i < positions.length; i++)
            positions[i] = pendingPositions.get(i);
        pendingPositions.clear();
        callback.onItemsSelected(listView, positions);
    }
}
