package dk.alvelor.mymoviesforandroidcore.ui.common.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * AdapterView that lays adapter views out left to right and scrolls them horizontally. All
 * placement happens in onLayout, which is re-posted until the scroller finishes. Views that leave
 * the screen are queued and handed back to the adapter for reuse.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    public interface Marker {
    }

    /**
     * Interface implemented by activities that wish to be notified on click and
     * long click events.
     */
    public interface ChildEventListener {
        public void onLongClick(View view);

        public void onClick(View view);

        public void onChildPressed(View view);

        public void onScrolled(HorizontalListView view, int firstPosition, int lastPosition, int scrollOffset);

        public void onScrollSettled(HorizontalListView view, int scrollOffset);
    }

    /**
     * When set, touch events are dispatched to the children first and the
     * gesture detector only handles the ones reaching this view.
     */
    private boolean touchPassThrough = false;

    /**
     * Adapter providing the data used to display the views.
     */
    protected ListAdapter adapter = null;

    /**
     * Scroll position.
     */
    protected int displayedX = 0;

    /**
     * Scroll offset.
     */
    protected int scrollOffset = 0;

    /**
     * Object controlling the scrolling motion.
     */
    protected Scroller scroller = null;

    /**
     * First position in the adapter with a view associated to it.
     */
    private int firstPosition = -1;

    /**
     * Last position in the adapter with a view associated to it.
     */
    private int lastPosition = 0;

    /**
     * Offset of the first position in the adapter in pixels.
     */
    private int leftOffset = 0;

    /**
     * Maximum scroll offset. Integer.MAX_VALUE until the last adapter item has
     * been laid out.
     */
    private int maxScroll = Integer.MAX_VALUE;

    /**
     * Gesture detector listening to gestures on the view.
     */
    private GestureDetector gestureDetector = null;

    /**
     * Default implementation of gesture listener.
     */
    private GestureDetector.OnGestureListener gestureListener = new GestureListener();

    /**
     * Requests a new layout; posted while the scroller is still running.
     */
    private Runnable layoutRunnable = null;

    /**
     * View observing data changes.
     */
    private DataSetObserver dataObserver = new DataChangeObserver();

    /**
     * Flag used to indicate that the data has changed and that the next
     * 'layout' request should refresh the view.
     */
    private boolean dataChanged = false;

    /**
     * Flag indicating that the next layout is to shift the layout items.
     */
    private boolean shiftPending = false;

    /**
     * Number of adapter positions to shift by on the next layout.
     */
    private int pendingItemShift = 0;

    /**
     * Pixel offset change.
     */
    private int pendingPixelShift = 0;

    /**
     * Listener interested on the click events.
     */
    private ChildEventListener listener = null;

    /**
     * Queue used to recycle views once they are no longer needed.
     */
    private Queue recycledViews = new LinkedList<Object>();

    /**
     * Timer used to estimate when the scrolling has settled and the view is at
     * its final position.
     */
    private CountDownTimer settleTimer = null;

    /**
     * Default constructor.
     *
     * @param context     application context.
     * @param attributeSet set of attributes.
     */
    public HorizontalListView(Context context, AttributeSet attributeSet) {
        // resetState needs getContext(), so it can only run after the super constructor.
        super(context, attributeSet);
        resetState();
    }

    /**
     * Just adds the view to the container.
     *
     * @param view  view to be added.
     * @param index index.
     */
    private void addChildView(final View view, final int index) {
        // Views arriving without layout params fill this view in both directions, within the
        // AT_MOST bounds used below; a view whose params give a size in pixels gets that size.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Passing true adds the view without requesting another layout, since this runs from
        // inside onLayout.
        addViewInLayout(view, index, layoutParams, true);
        view.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), 0, layoutParams.width), getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST), 0, layoutParams.height));
    }

    /**
     * Simple function used to ensure that the edge timer is killed.
     */
    private void cancelSettleTimer() {
        // We have stopped moving - stop the timer.
        if (settleTimer != null) {
            settleTimer.cancel();
            settleTimer = null;
        }
    }

    /**
     * Timer used to estimate when the scrolling has settled. This is done by
     * disabling it whenever scrolling is in progress and starting it on
     * scrolling stop.
     */
    private void startSettleTimer() {
        cancelSettleTimer();
        // Fires 300 ms after start. Every onLayout cancels it, so onScrollSettled is only reported
        // once layouts have stopped for that long.
        settleTimer = new CountDownTimer(300, 100) {
            @Override
            public void onTick(long msecondsLeft) {
            }

            @Override
            public void onFinish() {
                if (listener != null) {
                    // Reports displayedX, the offset actually drawn, rather than the requested
                    // scrollOffset.
                    listener.onScrollSettled(HorizontalListView.this, displayedX);
                }
            }
        }.start();
    }

    /**
     * Fills empty spots to the left or to the right.
     *
     * @param offset offset.
     */
    private void fillBothEdges(int offset) {
        // Fill from the right edge first.
        View leftChild = getChildAt(getChildCount() - 1);
        // Uses the last child's right edge; 0 when there are no children, so filling starts at
        // this view's left side.
        int rightEdge = (leftChild != null) ? leftChild.getRight() : 0;
        fillRight(rightEdge, offset);
        // We now need to recompute the left edge, as adding new elements could
        // have done a 'shift' to the left.
        leftChild = getChildAt(0);
        int leftEdge = (leftChild != null) ? leftChild.getLeft() : 0;
        // And now fill from the left.
        fillLeft(leftEdge, offset);
    }

    /**
     * Fills in the space to the left until the point where it goes off-screen
     * or there are no earlier positions.
     *
     * @param leftEdge left edge.
     * @param offset   offset.
     */
    private void fillLeft(int leftEdge, int offset) {
        // firstPosition is the position just before the first child, so the loop ends after
        // position 0 is added and firstPosition drops to -1.
        while ((leftEdge + offset) > 0 && (firstPosition >= 0)) {
            // Filter the recycled views - clients are not expecting a new
            // one.
            View newView = adapter.getView(firstPosition, (View) recycledViews.poll(), this);
            // Index 0 keeps the children in adapter order when prepending.
            addChildView(newView, 0);
            leftEdge -= newView.getMeasuredWidth();
            firstPosition--;
            // leftOffset tracks the first child's left edge, so each prepended width moves it
            // left.
            leftOffset -= newView.getMeasuredWidth();
        }
    }

    /**
     * Fills in the space to the right until the point where items are out of
     * data or gone off-screen.
     *
     * @param rightEdge right edge.
     * @param offset    offset.
     */
    private void fillRight(int rightEdge, int offset) {
        // lastPosition is one past the last child, so filling stops at getCount().
        while ((rightEdge + offset) < getWidth() && (lastPosition < adapter.getCount())) {
            View newView = adapter.getView(lastPosition, (View) recycledViews.poll(), this);
            addChildView(newView, -1);
            rightEdge += newView.getMeasuredWidth();
            if (lastPosition == adapter.getCount() - 1) {
                // The last item's right edge fixes the scroll range. Example: displayedX 0,
                // rightEdge 1500, width 1000 gives maxScroll 500.
                maxScroll = (displayedX + rightEdge) - getWidth();
            }
            // Content narrower than the view gives a negative value, which is held at 0. Before
            // the last item is placed, maxScroll stays Integer.MAX_VALUE.
            if (maxScroll < 0) {
                maxScroll = 0;
            }
            lastPosition++;
        }
    }

    /**
     * Resets the state of the view.
     */
    private synchronized void resetState() {
        // -1 and 0 mean no children: the visible range firstPosition+1 .. lastPosition-1 is empty.
        firstPosition = -1;
        lastPosition = 0;
        leftOffset = 0;
        displayedX = 0;
        scrollOffset = 0;
        maxScroll = Integer.MAX_VALUE;
        // A fresh Scroller drops any fling still running, and a fresh GestureDetector drops any
        // gesture in progress.
        scroller = new Scroller(getContext());
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        layoutRunnable = new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        };
    }

    /**
     * Lays out the children left to right, starting at the left offset moved
     * by the given offset, based on their measured widths.
     *
     * @param offset offset.
     */
    private void positionChildren(int offset) {
        int childCount = getChildCount();
        if (childCount > 0) {
            // Children are placed edge to edge from leftOffset. Their heights come from
            // measurement and start at the top.
            int lastEdge = leftOffset + offset;
            leftOffset += offset;
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                int rightEdge = lastEdge + child.getMeasuredWidth();
                child.layout(lastEdge, 0, rightEdge, child.getMeasuredHeight());
                lastEdge = rightEdge;
            }
        }
    }

    /**
     * Detects the views that are no longer visible and adds them to the cache.
     *
     * @param offset offset.
     */
    private void recycleOffscreenViews(int offset) {
        // Recycle views that have gone off-screen to the left.
        View leftChild = getChildAt(0);
        while (leftChild != null) {
            // A child is removed only once its right edge, after the move, is at or left of 0.
            if (leftChild.getRight() + offset > 0)
                break;
            // Removing from the left shifts the first child's edge right by the removed width.
            leftOffset += leftChild.getMeasuredWidth();
            recycledViews.offer(leftChild);
            removeViewInLayout(leftChild);
            firstPosition++;
            leftChild = getChildAt(0);
        }
        // Recycle views that have gone off-screen to the right.
        View rightChild = getChildAt(getChildCount() - 1);
        while (rightChild != null) {
            // Removing from the right leaves leftOffset unchanged, because it tracks the left end
            // only.
            if (rightChild.getLeft() + offset < getWidth())
                break;
            recycledViews.offer(rightChild);
            removeViewInLayout(rightChild);
            lastPosition--;
            rightChild = getChildAt(getChildCount() - 1);
        }
    }

    /**
     * Clears the content.
     */
    private synchronized void clearViews() {
        resetState();
        removeAllViewsInLayout();
        requestLayout();
    }

    /**
     * Usual gesture detection/smart scrolling code in Android.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return handleDown(e);
        }

        /**
         * Overriding base class functionality to use our scrolling
         * capabilities.
         *
         * @param e1        event 1.
         * @param e2        event 2.
         * @param velocityX velocity in X.
         * @param velocityY velocity in Y.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return handleFling(e1, e2, velocityX, velocityY);
        }

        /**
         * Catch a long press.
         *
         * @param e event.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            if (listener != null) {
                // Reports the visible range before the hit test. Positions exclude the sentinels
                // firstPosition and lastPosition.
                listener.onScrolled(HorizontalListView.this, firstPosition + 1, lastPosition - 1, displayedX);
            }
            Rect viewRect = new Rect();
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                int left = child.getLeft();
                int right = child.getRight();
                int top = child.getTop();
                int bottom = child.getBottom();
                viewRect.set(left, top, right, bottom);
                // Child bounds and event coordinates both use this view's coordinate space, so no
                // translation is needed.
                if (viewRect.contains((int) e.getX(), (int) e.getY())) {
                    if (listener != null) {
                        listener.onLongClick(child);
                    }
                    break;
                }
            }
            super.onLongPress(e);
        }

        /**
         * Update the scroll position and schedule a request.
         *
         * @param event1 event 1.
         * @param event2 event 2.
         * @param distX  distance X.
         * @param distY  distance Y.
         * @return true if the event was handled, false otherwise.
         */
        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distX, float distY) {
            int newOffset;
            synchronized (HorizontalListView.this) {
                // distX is positive when the finger moves left, which raises the offset and moves
                // the content left.
                newOffset = scrollOffset += (int) distX;
            }
            // maxScroll is Integer.MAX_VALUE until the last item is placed, so this only limits
            // scrolling once the end is known.
            if (newOffset > maxScroll) {
                // Do no try to scroll past the last entry - it is painful.
                scrollOffset = maxScroll;
                return false;
            }
            if (listener != null) {
                listener.onScrolled(HorizontalListView.this, firstPosition + 1, lastPosition - 1, displayedX);
            }
            requestLayout();
            // In pass-through mode the gesture is reported unhandled, so it stays available to
            // other handlers.
            return !touchPassThrough;
        }

        /**
         * Handles a click event.
         *
         * @param event event.
         */
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            Rect viewRect = new Rect();
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                int left = child.getLeft();
                int right = child.getRight();
                int top = child.getTop();
                int bottom = child.getBottom();
                viewRect.set(left, top, right, bottom);
                if (viewRect.contains((int) event.getX(), (int) event.getY())) {
                    if (listener != null) {
                        // The second tap of a double tap also reports a click. The detector does
                        // not deliver onSingleTapConfirmed for a double tap, so the listener gets
                        // one click.
                        listener.onClick(child);
                    }
                    break;
                }
            }
            return !touchPassThrough;
        }

        /**
         * Handles a click event.
         *
         * @param event event.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            Rect viewRect = new Rect();
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                int left = child.getLeft();
                int right = child.getRight();
                int top = child.getTop();
                int bottom = child.getBottom();
                viewRect.set(left, top, right, bottom);
                if (viewRect.contains((int) event.getX(), (int) event.getY())) {
                    if (listener != null) {
                        listener.onClick(child);
                    }
                    break;
                }
            }
            return !touchPassThrough;
        }
    }

    /**
     * Handle the down event.
     *
     * @param event event.
     * @return always true.
     */
    protected boolean handleDown(MotionEvent event) {
        // Stop the fling and mark it as an interaction.
        scroller.forceFinished(true);
        // Notifies onChildPressed for the first child containing the touch point, if any.
        Rect viewRect = new Rect();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            int left = child.getLeft();
            int right = child.getRight();
            int top = child.getTop();
            int bottom = child.getBottom();
            viewRect.set(left, top, right, bottom);
            if (viewRect.contains((int) event.getX(), (int) event.getY())) {
                if (listener != null) {
                    listener.onChildPressed(child);
                }
                break;
            }
        }
        // It was handled - keep reading data.
        return true;
    }

    /**
     * Handle the fling event.
     *
     * @param event1 event 1.
     * @param event2 event 2.
     * @return always true.
     */
    protected boolean handleFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        synchronized (HorizontalListView.this) {
            // Velocity is negated because the scroll offset moves opposite to the finger. The
            // range is 0..maxScroll, which is unbounded until the last item has been placed.
            scroller.fling(scrollOffset, 0, (int) -velocityX, 0, 0, maxScroll, 0, 0);
        }
        // Kick a layout request.
        requestLayout();
        // It was handled - keep reading data.
        return true;
    }

    /**
     * Starts a smooth scroll from the current scroll offset to the given one.
     *
     * @param position scroll offset to scroll to.
     */
    public synchronized void smoothScrollTo(int position) {
        // position is a pixel scroll offset, not an adapter position.
        scroller.startScroll(scrollOffset, 0, position - scrollOffset, 0);
        requestLayout();
    }

    /**
     * Sets the final scroll position.
     *
     * @param position position to scroll to.
     */
    public synchronized void setFinalScroll(int position) {
        scroller.setFinalX(position);
        requestLayout();
    }

    /**
     * Dispatch the touch event.
     *
     * @param ev event.
     * @return true if the event was handled, false otherwise.
     */
    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        // When pass-through is off, children never see touches: the detector takes every event.
        // When it is on, children get them first and unconsumed ones reach onTouchEvent.
        if (touchPassThrough) {
            return super.dispatchTouchEvent(ev);
        } else {
            return gestureDetector.onTouchEvent(ev);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Main layout method.
     *
     * @param changed flag set if the UI had changed.
     * @param left    left edge.
     * @param top     top edge.
     * @param right   right edge.
     * @param bottom  bottom edge.
     */
    @Override
    protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // With no adapter nothing is placed, and no settle timer or follow-up layout is started.
        if (adapter == null) {
            return;
        }
        // Stop the settling timer.
        cancelSettleTimer();
        // Invalidate the data if it has changed.
        if (dataChanged) {
            // We don't want any other definition than actual contents -
            // or it might skip the data we must show.
            maxScroll = Integer.MAX_VALUE;
            // Dropping a pending drag keeps the drawn offset while the children are rebuilt from
            // position 0 and maxScroll is recomputed from the items placed after this.
            scrollOffset = displayedX;
            for (int i = 0; i < getChildCount(); i++) {
                recycledViews.offer(getChildAt(i));
            }
            removeAllViewsInLayout();
            firstPosition = -1;
            lastPosition = 0;
            leftOffset = 0;
            displayedX = 0;
            dataChanged = false;
        }
        // If we are shifting the views (changing items
        // because we have scrolled).
        if (shiftPending) {
            // We'll do this by applying the changes to the positioning now (and
            // moving a running scroll by the same shift), as the next step will be to
            // either refill the left edge (if shifting backwards) or clear
            // views off-screen to the left.
            lastPosition += pendingItemShift;
            firstPosition += pendingItemShift;
            displayedX += pendingPixelShift;
            scrollOffset = displayedX;
            maxScroll = Integer.MAX_VALUE;
            if (!scroller.isFinished()) scroller.startScroll(displayedX, 0, scroller.getFinalX() + pendingPixelShift - displayedX, 0);
            shiftPending = false;
        }
        // Do the smooth scroll magic.
        boolean scrolling = scroller.computeScrollOffset();
        // Return back the scroll position.
        if (scrolling) {
            // onScrolled below still reports displayedX from before this step.
            scrollOffset = scroller.getCurrX();
            if (listener != null) {
                listener.onScrolled(HorizontalListView.this, firstPosition + 1, lastPosition - 1, displayedX);
            }
        }
        // Make sure we do not scroll past the left edge.
        if (scrollOffset < 0) {
            scrollOffset = 0;
            scroller.forceFinished(true);
        }
        // Make sure we do not scroll past the last entry.
        if (scrollOffset > maxScroll && maxScroll > 0) {
            scrollOffset = maxScroll;
            scroller.forceFinished(true);
        }
        // This must be computed *before* doing any updates,
        // otherwise the 'origin' point won't be right.
        int delta = displayedX - scrollOffset;
        // Recycle before filling so the views freed here can be reused for new positions.
        // Positioning comes last because it also moves leftOffset by delta.
        recycleOffscreenViews(delta);
        fillBothEdges(delta);
        positionChildren(delta);
        // 'Move' the frame.
        displayedX = scrollOffset;
        // Check if we still need to do some work...
        if (!scroller.isFinished()) {
            // Re-queue the next layout step at the end of the queue - we'll
            // cycle through these until scrolling is finally done.
            post(layoutRunnable);
        } else {
            // Set a timer to notify wherever we need to settle on a position
            // (specially on a localized / tap event).
            startSettleTimer();
        }
    }

    /**
     * When touch pass-through is on, touch events reaching this view go to the
     * gesture detector.
     *
     * @param ev touch event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only events that no child consumed arrive here in pass-through mode.
        if (touchPassThrough) {
            return gestureDetector.onTouchEvent(ev);
        } else {
            return super.onTouchEvent(ev);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAdapter(final ListAdapter adapter) {
        // The old adapter is unregistered first so it can no longer trigger layouts here. A null
        // adapter is allowed and leaves the view empty.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        // Update the adapter, register a data observer and reset the state.
        this.adapter = adapter;
        if (this.adapter != null) {
            this.adapter.registerDataSetObserver(dataObserver);
        }
        // Resets positions and offsets, then removes every child.
        clearViews();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSelection(final int position) {
    }

    /**
     * Sets whether touch events are dispatched to the children before the
     * gesture detector.
     *
     * @param flag true if the pass is through.
     */
    public void setTouchPassThrough(boolean flag) {
        touchPassThrough = flag;
    }

    /**
     * Marks the data as changed so that the next layout refreshes the views,
     * or clears the views when the data is invalidated.
     */
    private class DataChangeObserver extends DataSetObserver {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onChanged() {
            synchronized (HorizontalListView.this) {
                // Existing children are rebuilt on the next layout. The end moves with the data, so a running fling or
                // a drag goes on past the old end; the next layout resets the scroll offset.
                dataChanged = true;
                maxScroll = Integer.MAX_VALUE;
            }
            invalidate();
            requestLayout();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onInvalidated() {
            // Drops all children and positions; the next layout rebuilds from position 0.
            clearViews();
            invalidate();
            requestLayout();
        }
    }

    /**
     * Adds an event listener.
     *
     * @param newListener listener instance.
     */
    public void setListener(final ChildEventListener newListener) {
        listener = newListener;
    }

    /**
     * Shifts the position by the amount specified in offset.
     *
     * @param shift  right shift.
     * @param offset offset.
     */
    public void shiftBy(int shift, int offset) {
        // The offset only gets applied once the shift is applied.
        synchronized (this) {
            // Both values are applied together by the next onLayout. A second call before that
            // replaces them; the two shifts are not added.
            shiftPending = true;
        }
        this.pendingItemShift = shift;
        this.pendingPixelShift = offset;
        invalidate();
        requestLayout();
    }
}
