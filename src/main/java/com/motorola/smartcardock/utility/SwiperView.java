/*
 * A horizontal pager that lays its children side by side, each inset by margins and separated by a
 * gap, and pages between them by scrolling its own content. onInterceptTouchEvent decides whether
 * a gesture is a horizontal swipe, then onTouchEvent follows the drag, reports direction changes
 * to an OnSwipeListener and, on release, picks between a fling and snapToDestination; the drag
 * itself never calls scrollTo. snapToPanel records mNextPanel and starts a Scroller animation that
 * computeScroll advances each frame, committing mNextPanel to mCurrentPanel and posting
 * onSwipeScrollSettled once it ends. The page stride mScreenWidth is set in onMeasure, so every
 * scroll position depends on a measure pass having run.
 */
package com.motorola.smartcardock.utility;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;

public class SwiperView extends ViewGroup {

    static final String TAG = SwiperView.class.getSimpleName();
    private static boolean DEBUG = false;

    /**
     * Values for mSwipeDirection, the axis a gesture is locked to; onInterceptTouchEvent also
     * writes the literals 0 and 1 for none and horizontal.
     */
    private static final int sSwipeNone = 0;
    private static final int sSwipeHorizontal = 1;
    private static final int sSwipeVertical = 2;
    private static final int sInvalidPanel = -1;
    /**
     * mDirectionOfSwipe uses the same 0 and 1 as literals: 0 while the finger is left of where it
     * went down, 1 otherwise.
     */
    private static final int sSwipeLeft = 0;
    private static final int sSwipeRight = 1;
    /**
     * Compared against VelocityTracker output computed with units of 1000, so this is pixels per
     * second.
     */
    private static final int sSnapVelocity = 150;

    protected int mMarginWidth;
    protected int mMarginHeight;
    protected int mGapWidth;
    /**
     * Page stride from onMeasure, child width plus gap: width 480, margin 20, gap 10 gives child
     * 440 and stride 450, so panel 2 sits at scrollX 900.
     */
    protected int mScreenWidth;

    /**
     * X at ACTION_DOWN; swipe direction and drag distance are both measured from here, not from
     * the previous event.
     */
    protected float mFirstMotionX;
    protected float mLastMotionX;
    protected float mLastMotionY;
    protected long  mLastEventTime;

    /**
     * Percentage of mScreenWidth added to the system touch slop before a move counts as a swipe;
     * 10 with stride 450 adds 45 px.
     */
    protected int mSnapDiff = 0;
    protected int mCurrentPanel = -1;
    protected int mDefaultPanel = -1;
    /**
     * -1 means no snap is pending; snapToPanel sets it and computeScroll clears it once the
     * animation ends.
     */
    protected int mNextPanel = -1;

    protected Scroller mScroller;
    protected VelocityTracker mVelocityTracker;

    protected boolean mAllowLongPress;
    protected boolean mScrolling = false;

    /**
     * Axis lock for the current gesture, reset to none on up or cancel.
     */
    protected int mSwipeDirection = 0;
    protected int mDirectionOfSwipe = 0;

    protected SwiperView.OnSwipeListener mOnSwipeListener;

    public SwiperView(Context context) {
        super(context);
        init();
    }

    public SwiperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mScroller = new Scroller(getContext());
        mMarginWidth = 0;
        mMarginHeight = 0;
        mGapWidth = 0;
    }

    public int getDisplayPanel() {
        // During a snap this reports the target panel instead of the one being left.
        return mNextPanel != -1 ? mNextPanel : mCurrentPanel;
    }

    public int getSwipeDirection() {
        return mDirectionOfSwipe;
    }

    public int getCurrentPanel() {
        return mCurrentPanel;
    }

    /**
     * Clamps the index to 0..count-1 (7 with five children becomes 4) and jumps there without
     * animation, leaving mNextPanel untouched.
     */
    public void setCurrentPanel(int currentPanel) {
        final int numPanels = getChildCount();

        if (currentPanel < 0) {
            currentPanel = 0;
        }

        if (currentPanel >= numPanels) {
            currentPanel = numPanels - 1;
        }

        mCurrentPanel = currentPanel;
        scrollTo(mScreenWidth * currentPanel, 0);
        invalidate();
    }

    public void setDefaultPanel(int defaultPanel) {
        mDefaultPanel = defaultPanel;
    }

    public int getDefaultPanel() {
        return mDefaultPanel;
    }

    public boolean isDefaultPanelShowing() {
        // With a listener set, snapToPanel updates mCurrentPanel at once, so this turns true as
        // soon as a snap toward the default starts.
        return mCurrentPanel == mDefaultPanel;
    }

    public void moveToDefaultPanel() {
        // Animates rather than jumping, unlike setCurrentPanel.
        snapToPanel(mDefaultPanel);
    }

    public int getMarginWidth() {
        return mMarginWidth;
    }

    public void setMarginWidth(int marginWidth) {
        // None of these setters request layout; new values apply at the next measure and layout
        // pass.
        mMarginWidth = marginWidth;
    }

    public int getMarginHeight() {
        return mMarginHeight;
    }

    public void setMarginHeight(int marginHeight) {
        mMarginHeight = marginHeight;
    }

    public int getGapWidth() {
        return mGapWidth;
    }

    public void setGapWidth(int gapWidth) {
        mGapWidth = gapWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (DEBUG) Log.d(TAG, "onMeasure()");
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);

        // Width loses the margin on both sides, height only once, matching onLayout, which offsets
        // children by mMarginHeight at the top only.
        int childWidth = MeasureSpec.getSize(widthMeasureSpec) - (mMarginWidth * 2);
        int childHeight = MeasureSpec.getSize(heightMeasureSpec) - mMarginHeight;

        int childWidthMS = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
        int childHeigthMS = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);

        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            child.measure(childWidthMS, childHeigthMS);
        }

        mScreenWidth = childWidth + mGapWidth;

        // Re-scrolling after the stride is recomputed keeps the current panel aligned when the
        // size changes.
        scrollTo(mCurrentPanel * mScreenWidth, 0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        if (DEBUG) Log.d(TAG, "onLayout()");
        // Children are placed left to right, one stride apart; GONE children take no space.
        int childLeft = mMarginWidth;
        int childTop = mMarginHeight;
        int childRight;

        int count = getChildCount();
        for (int i = 0; i < count; i++) {

            View child = getChildAt(i);

            if (child.getVisibility() != View.GONE) {

                childRight = childLeft + child.getMeasuredWidth();
                child.layout(childLeft, childTop, childRight, childTop + child.getMeasuredHeight());
                // Marks each placed child clickable so it consumes taps.
                child.setClickable(true);
                childLeft = childRight + mGapWidth;
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {

        if (DEBUG) Log.d(TAG, "onAttachedToWindow()");
        super.onAttachedToWindow();

        // Unless set earlier, the middle child becomes the default: five children give 2, four
        // give 2. mCurrentPanel is reset to it on every attach.
        if (mDefaultPanel == -1) {
            mDefaultPanel = getChildCount() / 2;
        }

        mCurrentPanel = mDefaultPanel;
    }

    @Override
    public void computeScroll() {

        if (DEBUG) Log.d(TAG, "computeScroll()");
        // computeScrollOffset is true while the animation runs; postInvalidate schedules the next
        // frame, which calls this method again.
        if (mScroller.computeScrollOffset()) {

            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();

        } else if (mNextPanel != -1) {

            // Animation finished: the pending target becomes current, and this branch runs once
            // because mNextPanel is cleared.
            mCurrentPanel = mNextPanel;
            mNextPanel = -1;

            setChildrenDrawnWithCacheEnabled(false);

            // The settled callback is skipped if a new drag is already under way, and is posted so
            // it runs after the current draw pass.
            if (!mScrolling && mOnSwipeListener != null) {

                Runnable r = new Runnable() {

                    public void run() {
                        mOnSwipeListener.onSwipeScrollSettled();
                    }
                };

                post(r);
            }
        }
    }

    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {

        if (DEBUG) Log.d(TAG, "requestChildRectangleOnScreen()");
        boolean result = false;
        final int panel = indexOfChild(child);

        // Snaps when the child is not the current panel or an animation is still running, and
        // reports the request as handled only in that case.
        if (panel != mCurrentPanel
                || !mScroller.isFinished()) {

            snapToPanel(panel);
            result = true;

        } else {

            result = false;
        }

        return result;
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {

        if (DEBUG) Log.d(TAG, "onRequestFocusInDescendants()");
        // Uses the pending target so focus lands on the panel being scrolled to.
        final int focusablePanel = (mNextPanel != -1) ? mNextPanel : mCurrentPanel;

        View child = getChildAt(focusablePanel);

        // Reports whether the panel took focus.
        if (child != null) {
            return child.requestFocus(direction, previouslyFocusedRect);
        }

        return false;
    }

    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {

        if (DEBUG) Log.d(TAG, "dispatchUnhandledMove()");
        boolean result = false;

        // Left or right focus moves that leave a panel switch to the neighbouring panel; at either
        // end the request falls through to the default handling.
        if (direction == View.FOCUS_LEFT) {

            if (mCurrentPanel > 0) {
                snapToPanel(mCurrentPanel - 1);
                return true;
            }

        } else if (direction == View.FOCUS_RIGHT)  {

            if (mCurrentPanel < getChildCount() - 1) {

                snapToPanel(mCurrentPanel + 1);
                return true;
            }
        }

        result = super.dispatchUnhandledMove(focused, direction);

        return result;
    }

    @Override
    public void addFocusables(ArrayList<View> views, int direction) {

        if (DEBUG) Log.d(TAG, "addFocusables()");
        // Only the current panel and the neighbour in the requested direction contribute
        // focusables, so focus search never reaches farther panels.
        View chldView = getChildAt(mCurrentPanel);
        if (chldView != null) {
            chldView.addFocusables(views, direction);
        }

        if (direction == View.FOCUS_LEFT) {

            if (mCurrentPanel > 0) {
                chldView = getChildAt(mCurrentPanel - 1);

                if (chldView != null) {
                    chldView.addFocusables(views, direction);
                }
            }

        } else if (direction == View.FOCUS_RIGHT)  {

            if (mCurrentPanel < getChildCount() - 1) {

                chldView = getChildAt(mCurrentPanel + 1);

                if (chldView != null) {
                    chldView.addFocusables(views, direction);
                }
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (DEBUG) Log.d(TAG, "onInterceptTouchEvent()");
        final int action = ev.getAction();
        final float x = ev.getX();
        final float y = ev.getY();

        // Once a horizontal drag is claimed, later moves are stolen without re-checking the slop.
        if ((action == MotionEvent.ACTION_MOVE) && (mScrolling)) {

            return true;
        }

        // Obtained lazily and recycled on up or cancel, so each gesture gets a fresh tracker.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }

        if (mVelocityTracker != null) {
            mVelocityTracker.addMovement(ev);
        }

        switch (action) {

            case MotionEvent.ACTION_MOVE:

                // The axis is chosen once per gesture, with horizontal winning if both axes pass
                // the slop. Since mLastMotionX is not updated on moves here, distance is from the
                // down point: slop 16 plus (10 * 450) / 100 = 61, so an xDiff of 70 locks
                // horizontal.
                if (mSwipeDirection == sSwipeNone) {

                    final int xDiff = (int)Math.abs(x - mLastMotionX);
                    final int yDiff = (int)Math.abs(y - mLastMotionY);
                    final int touchSlop =
                        ViewConfiguration.get(getContext()).getScaledTouchSlop() +
                            ((mSnapDiff * mScreenWidth) / 100);

                    final boolean xMoved = xDiff > touchSlop;
                    final boolean yMoved = yDiff > touchSlop;

                    if (xMoved || yMoved) {

                        if (xMoved) {

                            mScrolling = true;
                            mSwipeDirection = sSwipeHorizontal;

                            enableChildrenCache();

                            if (mOnSwipeListener != null) {
                                mOnSwipeListener.onSwipeStart();
                            }

                        } else if (yMoved) {
                            mSwipeDirection = sSwipeVertical;
                        }

                        // Either axis moving past the slop cancels a pending long press on the
                        // current panel.
                        if (mAllowLongPress) {

                            mAllowLongPress = false;
                            final View currentPanel = getChildAt(mCurrentPanel);
                            currentPanel.cancelLongPress();
                        }
                    }
                }

                break;

            case MotionEvent.ACTION_DOWN:

                mFirstMotionX = x;
                mLastMotionX  = x;
                mLastMotionY  = y;
                mAllowLongPress = true;

                // Touching down while an animation runs claims the gesture at once as horizontal
                // (1), letting the user catch a moving page.
                mScrolling = !mScroller.isFinished();
                mSwipeDirection = mScrolling ? 1 : 0;

                if (mScrolling && mOnSwipeListener != null) {
                    mOnSwipeListener.onSwipeStart();
                }

                break;

            case MotionEvent.ACTION_CANCEL:

            case MotionEvent.ACTION_UP:

                // Reached only when a child kept the gesture, so the listener is told the swipe
                // was cancelled.
                clearChildrenCache();

                mScrolling = false;
                mSwipeDirection = 0;

                if (mOnSwipeListener != null) {
                    mOnSwipeListener.onSwipeCancelled();
                }

                if (mVelocityTracker != null) {

                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }

                break;
        }

        // Returning true takes the gesture from the children; later events go to onTouchEvent.
        return mScrolling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (DEBUG) Log.d(TAG, "onTouchEvent()");
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }

        if (mVelocityTracker != null) {
            mVelocityTracker.addMovement(ev);
        }

        final int action = ev.getAction();

        switch (action) {

            case MotionEvent.ACTION_DOWN:

                // Stops a running snap where it is so the finger takes over.
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }

                mLastMotionX  = ev.getX();
                mLastEventTime = 0;

                break;

            case MotionEvent.ACTION_MOVE:

                if (mScrolling) {

                    final float x = ev.getX();
                    mLastEventTime = ev.getEventTime();

                    // Positive when the finger is left of its down point. A change of direction
                    // sends onSwipeCancelled before onSwipeMove reports the new one.
                    final int deltaX = (int)(mFirstMotionX - x);

                    mLastMotionX = x;

                    if (deltaX > 0) {

                        if ((mDirectionOfSwipe == 1) && (mOnSwipeListener != null)) {
                            mOnSwipeListener.onSwipeCancelled();
                        }

                        mDirectionOfSwipe = 0;

                    } else {

                        if ((mDirectionOfSwipe == 0) && (mOnSwipeListener != null)) {
                            mOnSwipeListener.onSwipeCancelled();
                        }

                        mDirectionOfSwipe = 1;
                    }

                    if (mOnSwipeListener != null) {
                        mOnSwipeListener.onSwipeMove(x, mDirectionOfSwipe);
                    }
                }

                break;

            case MotionEvent.ACTION_UP:

                if (mScrolling) {

                    final VelocityTracker velocityTracker = mVelocityTracker;
                    velocityTracker.computeCurrentVelocity(1000);

                    int velocityX = (int)velocityTracker.getXVelocity();
                    final int velocityY = (int)velocityTracker.getYVelocity();

                    // A release steeper than a 4:7 vertical-to-horizontal ratio counts as no
                    // horizontal fling: vy 300 and vx 500 give 2100 > 2000, so vx becomes 0 and
                    // the view is scrolled back to the current panel.
                    if (Math.abs(velocityY) * 7 > Math.abs(velocityX) * 4) {

                        velocityX = 0;
                        scrollTo(mCurrentPanel * mScreenWidth, mScroller.getCurrY());
                    }

                    boolean isFling = false;

                    // Positive velocity means the finger is moving right. Both fling branches
                    // force the direction to match the velocity and report it again, but start no
                    // scroll themselves.
                    if (velocityX > sSnapVelocity) {

                        if (mDirectionOfSwipe != 1 && mOnSwipeListener != null) {

                            mDirectionOfSwipe = 1;
                            mOnSwipeListener.onSwipeCancelled();
                            mOnSwipeListener.onSwipeMove(ev.getX(), mDirectionOfSwipe);
                        }

                        isFling = true;

                    } else if (velocityX < -sSnapVelocity) {

                        if ((mDirectionOfSwipe != 0) && (mOnSwipeListener != null)) {

                            mDirectionOfSwipe = 0;
                            mOnSwipeListener.onSwipeCancelled();
                            mOnSwipeListener.onSwipeMove(ev.getX(), mDirectionOfSwipe);
                        }

                        isFling = true;

                    } else {

                        // A slow release still counts as completed if the drag covered at least
                        // half the first child's width; either way the view snaps to the nearest
                        // panel.
                        final float delta = mFirstMotionX - ev.getX();

                        if (Math.abs(delta) >= (getChildAt(0).getMeasuredWidth() / 2.0)) {

                            isFling = true;
                        }

                        snapToDestination();
                    }

                    if (mOnSwipeListener != null) {

                        if (isFling) {
                            mOnSwipeListener.onSwipeCompleted();
                        } else {
                            mOnSwipeListener.onSwipeCancelled();
                        }
                    }

                    // The tracker and gesture state are released here only for a claimed swipe;
                    // otherwise they stay until cancel or the next intercept up.
                    if (mVelocityTracker != null) {

                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }

                    mScrolling = false;
                    mSwipeDirection = 0;
                }

                break;

            case MotionEvent.ACTION_CANCEL:

                // Cancel always reports to the listener and clears gesture state, whether or not a
                // swipe was under way.
                if (mOnSwipeListener != null) {
                    mOnSwipeListener.onSwipeCancelled();
                }

                if (mVelocityTracker != null) {

                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }


                mScrolling = false;
                mSwipeDirection = 0;

                break;
        }

        return true;
    }

    public void enableChildrenCache() {

        if (DEBUG) Log.d(TAG, "enableChildrenCache()");
    }

    public void clearChildrenCache() {

        if (DEBUG) Log.d(TAG, "clearChildrenCache()");
    }

    protected void snapToDestination() {

        if (DEBUG) Log.d(TAG, "snapToDestination()");
        final int screenWidth = mScreenWidth;
        // Rounds to the nearest panel by adding half a stride: scrollX 700 with stride 450 gives
        // (700 + 225) / 450 = 2.
        final int whichPanel = (getScrollX() + (screenWidth / 2)) / screenWidth;

        snapToPanel(whichPanel);
    }

    protected void snapToPanel(final int whichPanel) {

        if (DEBUG) Log.d(TAG, "snapToPanel()");
        enableChildrenCache();

        // Focus is cleared only when leaving the panel that holds it, so it does not stay on an
        // off-screen child.
        boolean panelChanged = (whichPanel != mCurrentPanel);

        mNextPanel = whichPanel;

        View focusedChild = getFocusedChild();
        if (focusedChild != null &&
            panelChanged &&
            focusedChild == getChildAt(mCurrentPanel)) {
            focusedChild.clearFocus();
        }

        final int newX = whichPanel * mScreenWidth;
        final int delta = newX - getScrollX();

        // With a listener, mCurrentPanel moves to the target at once, so getCurrentPanel reports
        // it during the animation; without one, computeScroll commits it at the end.
        if (mOnSwipeListener != null) {
            mCurrentPanel = mNextPanel;
            mOnSwipeListener.onSwipeStart();
        }

        // A 500 ms horizontal animation from the current offset; invalidate triggers computeScroll
        // to drive it.
        mScroller.startScroll(getScrollX(), 0, delta, 0, 500);

        invalidate();
    }

    public void setOnSwipeListener(OnSwipeListener l) {

        if (DEBUG) Log.d(TAG, "setOnSwipeListener()");
        mOnSwipeListener = l;
    }

    /**
     * onSwipeStart opens a swipe, onSwipeMove reports finger x and direction, onSwipeCancelled or
     * onSwipeCompleted closes it, and onSwipeScrollSettled follows when a snap animation ends.
     */
    public interface OnSwipeListener {

        void onSwipeStart();
        void onSwipeMove(float x, int direction);
        void onSwipeCancelled();
        void onSwipeCompleted();
        void onSwipeScrollSettled();
    }

    /**
     * Does nothing; panels page only horizontally.
     */
    public void scrollUp() {

    }

    public void scrollDown() {

    }

    public void scrollLeft() {

        if (DEBUG) Log.d(TAG, "scrollLeft()");
        // Unlike dispatchUnhandledMove, requests are ignored while a snap is pending or still
        // animating, so repeated calls cannot skip panels.
        if ((mNextPanel == -1) && (mCurrentPanel > 0) && mScroller.isFinished()) {

            snapToPanel(mCurrentPanel - 1);
        }
    }

    public void scrollRight() {

        if (DEBUG) Log.d(TAG, "scrollRight()");
        // Same guard as scrollLeft, bounded by the last child.
        if ((mNextPanel == -1) && (mCurrentPanel < getChildCount() - 1) && mScroller.isFinished()) {

            snapToPanel(mCurrentPanel + 1);
        }
    }
}
