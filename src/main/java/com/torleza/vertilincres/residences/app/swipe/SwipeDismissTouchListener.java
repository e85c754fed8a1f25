/*
 * Drives a row swipe from the raw touch stream. ACTION_DOWN finds the row under the finger and
 * arms a VelocityTracker if canDismiss allows. ACTION_MOVE becomes a swipe once sideways travel
 * passes the touch slop, and ACTION_UP or ACTION_CANCEL either slides the row out or snaps it
 * back, then clears the per-touch state. A row that slides out becomes mPendingDismiss until
 * processPendingDismisses collapses it and calls onDismiss, while the scroll listener pauses new
 * swipes through mPaused.
 */
package com.torleza.vertilincres.residences.app.swipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Swipe-to-dismiss for the rows of a ListView, with undo. A row swiped (or flung) sideways slides
 * out and stays pending: undoPendingDismiss() slides it back, processPendingDismisses() collapses it
 * and calls onDismiss. Only one dismiss is pending at a time; a new one, or a scroll of the list,
 * carries out the earlier one first.
 */
public class SwipeDismissTouchListener<T extends ListViewHost> implements View.OnTouchListener {

    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;

    private final T mHost;
    private final DismissCallbacks<T> mCallbacks;
    private int mViewWidth = 1; // 1 and not 0 to prevent dividing by zero

    /**
     * The row slid out but not yet collapsed, or null when there is none.
     */
    private PendingDismissData mPendingDismiss;
    private float mDownX;
    private float mDownY;
    /**
     * True once the current touch has moved far enough sideways to count as a swipe; only then
     * does the row follow the finger.
     */
    private boolean mSwiping;
    /**
     * Signed slop taken off the translation so the row starts moving from zero instead of jumping
     * by the slop distance.
     */
    private int mSwipingSlop;
    /**
     * Non-null only from an accepted ACTION_DOWN to the end of that touch; UP, CANCEL and MOVE do
     * nothing without it.
     */
    private VelocityTracker mVelocityTracker;
    /**
     * Adapter position of the touched row, INVALID_POSITION between touches.
     */
    private int mDownPosition = ListView.INVALID_POSITION;
    private View mDownView;
    /**
     * True while the list is touch-scrolled; blocks new downs and moves.
     */
    private boolean mPaused;

    /**
     * canDismiss is asked on each ACTION_DOWN; onDismiss gets the host and the position recorded
     * at that down, after the row has collapsed.
     */
    public interface DismissCallbacks<T> {
        boolean canDismiss(int position);

        void onDismiss(T view, int position);
    }

    private static class PendingDismissData {
        final int position;
        final View view;

        PendingDismissData(int position, View view) {
            this.position = position;
            this.view = view;
        }
    }

    public SwipeDismissTouchListener(T host, DismissCallbacks<T> callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(host.getContext());
        mSlop = vc.getScaledTouchSlop();
        // Sixteen times the platform minimum, so only a much faster flick than an ordinary fling
        // counts as a dismiss.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = host.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mHost = host;
        mCallbacks = callbacks;
    }

    private void setEnabled(boolean enabled) {
        mPaused = !enabled;
    }

    /**
     * Set on the ListView so that no swipe starts while the list scrolls. A scroll also carries
     * out the pending dismiss, because the list is about to reuse its rows.
     */
    public AbsListView.OnScrollListener getScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any state other than touch scroll, such as fling or idle, re-enables swipes.
                setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    processPendingDismisses();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    /**
     * Same as getScrollListener; each call builds a new listener object.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return getScrollListener();
    }

    public boolean hasPendingDismisses() {
        return mPendingDismiss != null;
    }

    /**
     * Slides the pending row back into place; onDismiss is not called.
     */
    public void undoPendingDismiss() {
        if (mPendingDismiss != null) {
            mPendingDismiss.view.animate()
                    .translationX(0)
                    .alpha(1)
                    .setDuration(mAnimationTime)
                    .setListener(null);
            // Cleared so a later scroll or swipe does not collapse the restored row.
            mPendingDismiss = null;
        }
    }

    /**
     * Collapses the pending row, then calls onDismiss with its position and puts the row view back
     * to its normal state so the list can reuse it.
     */
    public void processPendingDismisses() {
        if (mPendingDismiss == null) {
            return;
        }
        // Taken and cleared before animating, so a second call during the collapse finds nothing
        // and the same row is never dismissed twice.
        final PendingDismissData pending = mPendingDismiss;
        mPendingDismiss = null;

        final View dismissView = pending.view;
        final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
        final int originalLayoutHeight = lp.height;
        // The measured pixel height is the start value, while the layout height is kept apart so
        // the row's own layout setting can be put back afterwards.
        final int originalHeight = dismissView.getHeight();

        // For a row 120 pixels tall the height steps from 120 down to 1 over mAnimationTime.
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(mAnimationTime);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                dismissView.setLayoutParams(lp);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // onDismiss runs first so the adapter can drop the item before the view is
                // restored for reuse.
                mCallbacks.onDismiss(mHost, pending.position);

                // Resets alpha, translation and height because the list recycles this view for
                // another row, which would otherwise appear invisible, shifted or one pixel high.
                dismissView.setAlpha(1f);
                dismissView.setTranslationX(0);
                lp.height = originalLayoutHeight;
                dismissView.setLayoutParams(lp);
            }
        });
        animator.start();
    }

    public void closePendingDismisses() {
        processPendingDismisses();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Read on touch because the list may not be laid out when the listener is built; while it
        // stays below 2 it is read again on each event.
        if (mViewWidth < 2) {
            mViewWidth = mHost.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // No swipe starts while the list is being touch-scrolled.
                if (mPaused) {
                    return false;
                }

                // Find the row that was touched
                Rect rect = new Rect();
                int childCount = mHost.getChildCount();
                int[] listViewCoords = new int[2];
                mHost.getLocationOnScreen(listViewCoords);
                // Raw screen coordinates minus the list's screen position give the list's own
                // frame, the frame the children's hit rectangles use.
                int x = (int) motionEvent.getRawX() - listViewCoords[0];
                int y = (int) motionEvent.getRawY() - listViewCoords[1];
                mDownView = null;
                // Only visible children are searched; a touch outside every row leaves mDownView
                // null and the touch is ignored.
                for (int i = 0; i < childCount; i++) {
                    View child = mHost.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        mDownView = child;
                        break;
                    }
                }

                // The pending row is only tapped (for undo), not swiped again
                if (mDownView != null && mPendingDismiss != null && mPendingDismiss.view == mDownView) {
                    mDownView = null;
                }

                if (mDownView != null) {
                    mDownX = motionEvent.getRawX();
                    mDownY = motionEvent.getRawY();
                    // Adapter position rather than child index, since the list reuses child views
                    // as it scrolls.
                    mDownPosition = mHost.getPositionForView(mDownView);
                    // A refused row gets no tracker, so the rest of this touch is ignored.
                    if (mCallbacks.canDismiss(mDownPosition)) {
                        mVelocityTracker = VelocityTracker.obtain();
                        mVelocityTracker.addMovement(motionEvent);
                    } else {
                        mDownView = null;
                    }
                }
                // Not consumed, so the list still sees the down and can press, click or scroll
                // until a swipe is recognised.
                return false;
            }

            case MotionEvent.ACTION_CANCEL: {
                // No tracker means this touch never armed a swipe.
                if (mVelocityTracker == null) {
                    break;
                }

                if (mDownView != null && mSwiping) {
                    // cancel
                    mDownView.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(mAnimationTime)
                            .setListener(null);
                }
                resetTouchState();
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    break;
                }

                // Total horizontal travel since the down.
                float deltaX = motionEvent.getRawX() - mDownX;
                mVelocityTracker.addMovement(motionEvent);
                // Pixels per second, the unit of the fling thresholds.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                // Two ways to dismiss: a drag past half the width, or a fast, mostly horizontal
                // fling inside the velocity bounds; both need the touch to have become a swipe.
                boolean dismiss = false;
                boolean dismissRight = false;
                // mViewWidth / 2 is integer division, so on a 1081-pixel list the drag must exceed
                // 540 pixels.
                if (Math.abs(deltaX) > mViewWidth / 2 && mSwiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
                        && absVelocityY < absVelocityX && mSwiping) {
                    // dismiss only if flinging in the same direction as dragging
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    // Direction follows the fling, which matches the drag whenever dismiss is
                    // true.
                    dismissRight = velocityX > 0;
                }
                // An invalid position cannot be reported to onDismiss, so such a row falls through
                // to the snap-back branch.
                if (dismiss && mDownPosition != ListView.INVALID_POSITION) {
                    // dismiss
                    final View downView = mDownView;
                    // Copied to finals because resetTouchState clears the fields before the
                    // animation ends.
                    final int downPosition = mDownPosition;
                    downView.animate()
                            .translationX(dismissRight ? mViewWidth : -mViewWidth)
                            .alpha(0)
                            .setDuration(mAnimationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Any earlier pending row is collapsed first, so at most one
                                    // is pending; this row becomes pending only once it is fully
                                    // off screen.
                                    processPendingDismisses();
                                    mPendingDismiss = new PendingDismissData(downPosition, downView);
                                }
                            });
                } else if (mDownView != null) {
                    // cancel
                    mDownView.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(mAnimationTime)
                            .setListener(null);
                }
                // Safe to clear right away: the animations hold their own references to the view.
                resetTouchState();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Moves after a refused or unmatched down, or while scrolling is pausing swipes,
                // are left to the list.
                if (mVelocityTracker == null || mPaused) {
                    break;
                }

                mVelocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - mDownX;
                float deltaY = motionEvent.getRawY() - mDownY;
                // For a slop of 16 pixels, a move of 20 across and 9 down starts a swipe, while 20
                // across and 11 down does not, since 11 is not under 10.
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    mSwipingSlop = (deltaX > 0 ? mSlop : -mSlop);
                    // Keeps the list and its parents from taking the rest of the gesture as a
                    // scroll.
                    mHost.requestDisallowInterceptTouchEvent(true);

                    // Cancel the list's own handling of this touch (no press, no click)
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL
                            | (motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    // The copy goes to the list as ACTION_CANCEL with the same pointer index, so
                    // the list drops its pressed state and the tap never becomes a click.
                    mHost.onTouchEvent(cancelEvent);
                    // The obtained copy goes back to the event pool once the list has handled it.
                    cancelEvent.recycle();
                }

                if (mSwiping) {
                    mDownView.setTranslationX(deltaX - mSwipingSlop);
                    // Fades linearly to 0 at half the width: on a 1000-pixel list, 250 pixels of
                    // travel gives alpha 0.5 and 500 or more gives 0.
                    mDownView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / mViewWidth)));
                    // Consuming the move keeps the list from scrolling while the row follows the
                    // finger.
                    return true;
                }
                break;
            }
        }
        return false;
    }

    private void resetTouchState() {
        // The tracker comes from a pool, so it is recycled and the field nulled; later UP, CANCEL
        // and MOVE events then see no active touch.
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mDownX = 0;
        mDownY = 0;
        mDownView = null;
        mDownPosition = ListView.INVALID_POSITION;
        mSwiping = false;
    }
}
