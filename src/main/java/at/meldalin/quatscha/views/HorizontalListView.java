/*
 * Shows adapter items in a row that scrolls sideways, keeping children only for the visible width
 * and reusing removed views by view type. Touch events go to a GestureDetector whose scroll and
 * fling handlers only change nextX or start the Scroller and request a layout. onLayout then
 * clamps nextX to 0..maxX, drops children that leave the view, adds items at either end and places
 * every child, posting more layouts while the Scroller runs. leftViewIndex, rightViewIndex,
 * displayOffset and childTypes describe the current children and change together through addItem,
 * removeItem and reset.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Horizontal list of adapter views, recycled by view type. Items are laid out left to right with
 * dividerWidth between them. With setItemLayout, a released scroll or fling stops with an item
 * centred, items being itemSize wide after a leading spacer of sidePadding.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    // position of the item left of the first child, and of the item right of the last child
    private int leftViewIndex = -1;
    private int rightViewIndex = 0;
    // scroll offset shown now and the one the next layout moves to
    private int currentX;
    private int nextX;
    // unknown until the last item has been laid out once
    private int maxX = Integer.MAX_VALUE;
    // left edge of the first child, relative to the left padding
    private int displayOffset = 0;
    private int dividerWidth = 0;
    private int itemSize = 0;
    private int sidePadding = 0;
    /**
     * Set by the data observer and setDividerWidth; the next onLayout removes all children and
     * refills from position 0 while keeping nextX.
     */
    private boolean dataChanged = false;
    /**
     * True from the move that passes the touch slop horizontally until up or cancel;
     * onInterceptTouchEvent returns it.
     */
    private boolean dragging = false;
    private float downX;
    private float downY;
    private final int touchSlop;
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    // view type of each child, in child order
    private final ArrayList<Integer> childTypes = new ArrayList<Integer>();
    /**
     * Pools of removed views keyed by adapter view type; negative types are never pooled, see
     * recycle.
     */
    private final SparseArray<ArrayDeque<View>> recycledViews = new SparseArray<ArrayDeque<View>>();

    /**
     * onChanged leaves the rebuild to onLayout so the scroll offset survives, while onInvalidated
     * clears everything at once and goes back to offset 0.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            reset();
            invalidate();
            requestLayout();
        }
    };

    /**
     * Posted from onLayout for another pass on a later frame; each pass moves a running fling or
     * snap one step on.
     */
    private final Runnable layoutRunnable = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Stops a running fling or snap so the finger takes over from the current offset.
            scroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX is the previous x minus the current x, so a drag to the left is positive
            // and raises the offset; onLayout clamps the result.
            nextX += (int) distanceX;
            requestLayout();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The velocity is negated because a fling to the left, which is negative, must raise
            // the offset; while maxX is still Integer.MAX_VALUE the fling has no real right bound.
            scroller.fling(nextX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
            // With an item layout set, the fling's end is moved to the nearest centred offset, so
            // it stops on an item without a later snap.
            if (itemSize > 0)
                scroller.setFinalX(snapTarget(scroller.getFinalX()));
            requestLayout();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Rect rect = new Rect();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.getHitRect(rect);
                if (rect.contains((int) e.getX(), (int) e.getY())) {
                    // As in a ListView, a tap that a clickable view of the item takes is no item
                    // click.
                    if (isOnClickableView(child, (int) e.getX() - child.getLeft(), (int) e.getY() - child.getTop()))
                        return false;
                    // Children start at position leftViewIndex + 1, so with leftViewIndex 4 child
                    // 2 shows position 7.
                    int position = leftViewIndex + 1 + i;
                    performItemClick(child, position, adapter.getItemId(position));
                    return true;
                }
            }
            return false;
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, gestureListener);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Detaches from the old adapter so its changes no longer reach this list.
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(dataObserver);
        this.adapter = adapter;
        if (adapter != null)
            adapter.registerDataSetObserver(dataObserver);
        // Pooled views of the old adapter must not be passed to the new one as convertView.
        recycledViews.clear();
        reset();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    // The list has no selection.
    @Override
    public void setSelection(int position) {
    }

    /**
     * itemSize is the width of one item including its margin, sidePadding the width of the spacer
     * before the first item. Scrolling then snaps to a centred item.
     */
    public void setItemLayout(int itemSize, int sidePadding) {
        // Snapping works only while itemSize is above 0; neither value requests a layout.
        this.itemSize = itemSize;
        this.sidePadding = sidePadding;
    }

    /**
     * Scrolls so that the content starts px pixels left of the view's left edge.
     */
    public void setScrollOffset(int px) {
        // The running scroll is stopped, else onLayout would replace nextX with the scroller's
        // position; nextX is clamped to 0..maxX there.
        scroller.forceFinished(true);
        nextX = px;
        requestLayout();
    }

    public void setDividerWidth(int px) {
        dividerWidth = px;
        // Every child is rebuilt, as all their positions depend on the divider width.
        dataChanged = true;
        requestLayout();
    }

    /**
     * Clears the children without pooling them and returns every index and offset to the start;
     * maxX becomes unknown again.
     */
    private void reset() {
        removeAllViewsInLayout();
        childTypes.clear();
        leftViewIndex = -1;
        rightViewIndex = 0;
        displayOffset = 0;
        currentX = 0;
        nextX = 0;
        maxX = Integer.MAX_VALUE;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // An exact height needs no item measuring; without an adapter the measurement of the
        // superclass stands.
        if (heightMode == MeasureSpec.EXACTLY || adapter == null)
            return;

        // Wrapped height: the tallest child, or of the first items while none is shown.
        int tallest = 0;
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        if (getChildCount() > 0) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(childWidthSpec(child), heightSpec);
                tallest = Math.max(tallest, child.getMeasuredHeight());
            }
        } else {
            // At most the first three items decide the height; with 10 items, positions 0 to 2 are
            // measured.
            for (int position = 0; position < Math.min(3, adapter.getCount()); position++) {
                int type = adapter.getItemViewType(position);
                View child = obtainView(position, type);
                if (child.getLayoutParams() == null)
                    child.setLayoutParams(generateDefaultLayoutParams());
                child.measure(childWidthSpec(child), heightSpec);
                tallest = Math.max(tallest, child.getMeasuredHeight());
                // A view without a parent was obtained only for measuring and goes back to its
                // pool; one the adapter returned already attached stays where it is.
                if (child.getParent() == null)
                    recycle(child, type);
            }
        }
        int height = tallest + getPaddingTop() + getPaddingBottom();
        if (heightMode == MeasureSpec.AT_MOST)
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(getMeasuredWidth(), height);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Height defaults to match_parent, so measureItem gives such items the full inner height.
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Items have the width they ask for; in a list that scrolls sideways, match_parent and
     * wrap_content both mean the width of their content.
     */
    private int childWidthSpec(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params != null && params.width >= 0)
            return MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
        return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    private void measureItem(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        // Inner height, kept at 0 or more, for example 0 while getHeight is still 0 before the
        // first layout.
        int height = Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
        int heightSpec;
        // A pixel height is kept exactly; match_parent fills the inner height and wrap_content may
        // use up to it.
        if (params.height >= 0)
            heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
        else if (params.height == ViewGroup.LayoutParams.MATCH_PARENT)
            heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        else
            heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        child.measure(childWidthSpec(child), heightSpec);
    }

    private View obtainView(int position, int type) {
        View convertView = null;
        // Only non-negative types have pools; poll gives null on an empty pool, and the adapter
        // then has no view to reuse.
        if (type >= 0 && recycledViews.get(type) != null)
            convertView = recycledViews.get(type).poll();
        return adapter.getView(position, convertView, this);
    }

    private void recycle(View child, int type) {
        // Views of a negative type, such as the plain view made in addItem, are dropped rather
        // than pooled.
        if (type < 0)
            return;
        ArrayDeque<View> views = recycledViews.get(type);
        if (views == null) {
            views = new ArrayDeque<View>();
            recycledViews.put(type, views);
        }
        views.offer(child);
    }

    private View addItem(int position, int viewPos) {
        int type = adapter.getItemViewType(position);
        View child = obtainView(position, type);
        if (child.getParent() != null) {
            // The adapters of this list return one spacer view for both ends. When both ends are
            // shown at once, a plain view of the same size stands in for the second one.
            View standIn = new View(getContext());
            standIn.setLayoutParams(child.getLayoutParams());
            child = standIn;
            // This type keeps the plain view out of the pools when it is removed later.
            type = ITEM_VIEW_TYPE_IGNORE;
        }
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null)
            params = generateDefaultLayoutParams();
        // viewPos -1 appends on the right and 0 inserts on the left; adding in layout requests no
        // new layout, as this runs inside onLayout.
        addViewInLayout(child, viewPos, params, true);
        // childTypes stays in child order so removeItem pools each view under the type it was
        // obtained with.
        if (viewPos == 0)
            childTypes.add(0, type);
        else
            childTypes.add(type);
        // Measured at once so fillList can move its edge by the measured width.
        measureItem(child);
        return child;
    }

    private void removeItem(int index) {
        View child = getChildAt(index);
        removeViewInLayout(child);
        // Removing the type at the same index keeps childTypes aligned with the children.
        recycle(child, childTypes.remove(index));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null)
            return;

        if (dataChanged) {
            // Rebuilt from the first item; nextX keeps the scroll position.
            int keepX = nextX;
            // Children are removed and pooled before reset, which would drop them unpooled;
            // leftViewIndex then becomes -1 and filling starts again at position 0.
            for (int i = getChildCount() - 1; i >= 0; i--)
                removeItem(i);
            reset();
            nextX = keepX;
            dataChanged = false;
        }

        // computeScrollOffset moves a running fling or snap to the current time; when nothing
        // runs, nextX keeps the value set by touch or setScrollOffset.
        if (scroller.computeScrollOffset())
            nextX = scroller.getCurrX();
        if (nextX <= 0) {
            nextX = 0;
            scroller.forceFinished(true);
        }
        if (nextX >= maxX) {
            nextX = maxX;
            scroller.forceFinished(true);
        }

        // dx is how far the children move to the right: currentX 100 and nextX 130 give dx -30,
        // moving the content 30 px left.
        int dx = currentX - nextX;
        // Children that will be off screen after the move go first, so filling continues from
        // those that stay; the second removal, with dx 0, uses the final positions.
        removeNonVisibleItems(dx);
        fillList(dx);
        positionItems(dx);
        removeNonVisibleItems(0);
        currentX = nextX;

        // The end of the content may only have been found in this pass.
        if (currentX > maxX) {
            // An offset beyond the end found in this pass is pulled back in another pass.
            nextX = maxX;
            post(layoutRunnable);
        } else if (!scroller.isFinished()) {
            // A running fling or snap needs another pass to move on.
            post(layoutRunnable);
        }
    }

    private void fillList(int dx) {
        int edge = getPaddingLeft() + displayOffset;
        // The right fill continues one divider after the last child; with no children both fills
        // start from displayOffset.
        View child = getChildAt(getChildCount() - 1);
        if (child != null)
            edge = child.getRight() + dividerWidth;
        fillListRight(edge, dx);

        edge = getPaddingLeft() + displayOffset;
        child = getChildAt(0);
        if (child != null)
            edge = child.getLeft() - dividerWidth;
        fillListLeft(edge, dx);
    }

    private void fillListRight(int rightEdge, int dx) {
        int count = adapter.getCount();
        // Adds items while the right edge, shifted by dx, lies left of the inner right border:
        // inner right border 500, rightEdge 480 and dx -30 give 450, so one more item is added.
        while (rightEdge + dx < getWidth() - getPaddingRight() && rightViewIndex < count) {
            View child = addItem(rightViewIndex, -1);
            rightEdge += child.getMeasuredWidth() + dividerWidth;
            // With the last item added, maxX is the offset at which its right edge meets the inner
            // right border: currentX 200, rightEdge 1210, divider 10 and border 500 give 200 +
            // 1200 - 500 = 900, and never less than 0.
            if (rightViewIndex == count - 1)
                maxX = Math.max(0, currentX + rightEdge - dividerWidth - (getWidth() - getPaddingRight()));
            rightViewIndex++;
        }
        // With no items nothing can scroll.
        if (count == 0)
            maxX = 0;
    }

    private void fillListLeft(int leftEdge, int dx) {
        // Adds items before the first child while its left edge, shifted by dx, lies right of the
        // left padding; leftViewIndex -1 means position 0 is already shown.
        while (leftEdge + dx > getPaddingLeft() && leftViewIndex >= 0) {
            View child = addItem(leftViewIndex, 0);
            leftEdge -= child.getMeasuredWidth() + dividerWidth;
            // displayOffset follows the new first child so positionItems starts the row at its
            // left edge.
            displayOffset -= child.getMeasuredWidth() + dividerWidth;
            leftViewIndex--;
        }
    }

    private void removeNonVisibleItems(int dx) {
        View child = getChildAt(0);
        // A child goes once its right edge, shifted by dx, is at or left of the padding; one child
        // always stays so the fill has an edge to continue from.
        while (child != null && child.getRight() + dx <= getPaddingLeft() && getChildCount() > 1) {
            // displayOffset moves on to the next child's left edge.
            displayOffset += child.getWidth() + dividerWidth;
            removeItem(0);
            leftViewIndex++;
            child = getChildAt(0);
        }

        child = getChildAt(getChildCount() - 1);
        // A child goes once its left edge, shifted by dx, is at or beyond the inner right border.
        while (child != null && child.getLeft() + dx >= getWidth() - getPaddingRight() && getChildCount() > 1) {
            removeItem(getChildCount() - 1);
            rightViewIndex--;
            child = getChildAt(getChildCount() - 1);
        }
    }

    private void positionItems(int dx) {
        if (getChildCount() == 0)
            return;
        // dx moves the whole row; every child is then placed from the new left edge with
        // dividerWidth between them, its top at the top padding.
        displayOffset += dx;
        int left = getPaddingLeft() + displayOffset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Measured again, as the list's height or the child may have changed.
            measureItem(child);
            int width = child.getMeasuredWidth();
            child.layout(left, getPaddingTop(), left + width, getPaddingTop() + child.getMeasuredHeight());
            left += width + dividerWidth;
        }
    }

    /**
     * The scroll offset nearest to x at which an item is centred.
     */
    private int snapTarget(int x) {
        // base is the offset that centres the first item: spacer plus half an item minus half the
        // view. sidePadding 100, itemSize 200 and width 600 give base -100; x 250 gives index
        // round(350 / 200) = 2 and target 300, then clamped to 0..maxX.
        int base = sidePadding + itemSize / 2 - getWidth() / 2;
        int index = Math.round((x - base) / (float) itemSize);
        int target = base + index * itemSize;
        return Math.max(0, Math.min(target, maxX));
    }

    private void snapToItem() {
        // Does nothing while a fling runs, since onFling already aimed it at an item.
        if (itemSize <= 0 || !scroller.isFinished())
            return;
        int target = snapTarget(nextX);
        if (target != nextX) {
            // Uses the Scroller's default duration; onLayout keeps reading it and posting passes
            // until it ends.
            scroller.startScroll(nextX, 0, target - nextX, 0);
            requestLayout();
        }
    }

    /**
     * x and y are relative to view; children are checked from the last to the first, each with
     * coordinates made relative to itself, and views that are not VISIBLE are skipped.
     */
    private boolean isOnClickableView(View view, int x, int y) {
        if (view.isClickable() || view.isLongClickable())
            return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            Rect rect = new Rect();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child.getVisibility() != VISIBLE)
                    continue;
                child.getHitRect(rect);
                if (rect.contains(x, y) && isOnClickableView(child, x - child.getLeft(), y - child.getTop()))
                    return true;
            }
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Records where each touch starts so a horizontal drag can be told from a vertical one
        // before any child handles the event.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float distanceX = Math.abs(ev.getX() - downX);
                if (!dragging && distanceX > touchSlop && distanceX > Math.abs(ev.getY() - downY)) {
                    // A horizontal drag belongs to this list, not to a scrolling parent.
                    dragging = true;
                    if (getParent() != null)
                        getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        // Children get the event first; the gesture detector sees every event, even one a child
        // handled.
        boolean handled = super.dispatchTouchEvent(ev);
        handled |= gestureDetector.onTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            // On release an item is centred, unless a fling is running, whose end onFling has
            // already set.
            snapToItem();
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Children lose the touch once it turns into a horizontal drag.
        return dragging;
    }
}
