/*
 * Builds view animations that make panels and a wallpaper follow a horizontal finger drag. When
 * the gesture ends, each one either settles at an end position on a fling or goes back to where it
 * started. A constructor picks a direction and seeds translation and scale targets, mostly from
 * the display width. Each move event then calls getNextInAnimation, getNextOutAnimation or
 * getNextWallPaperAnimation, which chain from the previous target by the drag delta. One getFinal
 * call then completes the gesture. Separately, repeatTrackAnimation scrolls an overflowing
 * track-name view, and the listener and handler re-queue further runs after a 200 ms delay until
 * the repeat count passes two.
 */
package com.motorola.smartcardock.utility;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;

public class SmartCarDockAnimUtis {

    /**
     * Wallpaper offset in pixels per panel: panel 0 rests at 0, panel 1 at -80 and panel 2 at
     * -160. It also scales drags, so a drag across the whole display moves the wallpaper 80
     * pixels.
     */
    public static final int WALL_SLIDE_WIDTH = 80;
    private static final int SIDE_PANEL_WIDTH = 60;

    public static final int MARQUEE_ANIMATION_DELAY = 200;

    public static final int SLIDE_IN_LEFT = 0;
    public static final int SLIDE_OUT_LEFT = 1;
    public static final int SLIDE_IN_RIGHT = 2;
    public static final int SLIDE_OUT_RIGHT = 3;
    public static final int SLIDE_LEFT = 4;
    public static final int SLIDE_RIGHT = 5;

    private static final int MILISECONDS_200 = 200;
    private static final int MILISECONDS_1000 = 1000;

    private static final int START_MARQUEE_ANIMATION = 0;


    /**
     * Divisor for the per-step durations and for the scale and wallpaper increments, so it must be
     * set by the constructor before any next or final call.
     */
    private float mDisplayWidth;

    /**
     * Running end position of the translation; every new step starts where the previous one ended,
     * so this field carries the position between move events.
     */
    private float mTranslateto;
    private float mScaletoY;
    private float mScaletoX;

    private float mTranslateFrom;
    private float mScaleFromY;
    private float mScaleFromX;

    private float mSwipePosX;

    /**
     * Change in x since the previous event, written by the public next methods and read by the
     * private builders, which must therefore only run after it is set.
     */
    private float delta;
    private float mPrevX;

    /**
     * A value of -1 matches no case in the constructor switches, so the targets stay at their zero
     * defaults.
     */
    public int mDirection = -1;

    private int mMargin_mainPanel_SidePanel = 16;

    /**
     * Panel index 0, 1 or 2 used by the wallpaper animations to choose start and end offsets.
     */
    public int mCurrentPanel = 1;

    private boolean mScaleAnimationEnabled = true;

    private int mAnimationDuration = MILISECONDS_200;

    /**
     * Translation applied to the main panel when a slide out is flung
     */
    private float mFinalTranslatePos;

    /**
     * Initial x translation, restored when the swipe is not a fling
     */
    private float mInitialTransaltePos;

    /**
     * Initial scaleY, restored when the swipe is not a fling
     */
    private float mInitialScalePos;

    private boolean isMainActivity = false;
    private TranslateAnimation mTrackAnim;
    private View mName;
    private HorizontalScrollView mScrollView;
    /**
     * Incremented on each repeatTrackAnimation call; the end listener re-queues only while it is
     * at most 2, and a run with a count above 2 scrolls by 0.
     */
    private int mAnimRepeatCount;

    @SuppressWarnings("unused")
    public SmartCarDockAnimUtis(Context context){
        //its a empty constructor
    }

    /**
     * Drives the marquee loop: every finished run may schedule the next one through the handler.
     */
    private Animation.AnimationListener trackAnimListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            //let empty, not used animation
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
            //let empty, not used animation
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Trace from 0: the first run makes the count 1 and is re-queued, the second makes it
            // 2 and is re-queued, and the third makes it 3 and is not, so three runs occur.
            if(mAnimRepeatCount <= 2){
                mHandler.sendEmptyMessageDelayed(START_MARQUEE_ANIMATION, MARQUEE_ANIMATION_DELAY);
            }
        }
    };

    /**
     * Built without an explicit Looper, so it binds to the looper of the thread that creates this
     * object, and messages run on that thread.
     */
    private Handler mHandler = new Handler(){

        @Override
        public void handleMessage(Message res) {
            switch(res.what){
            case START_MARQUEE_ANIMATION:
                // These fields are filled by repeatTrackAnimation, so a message arriving before
                // the first call does nothing.
                if(mName != null && mScrollView != null){
                    repeatTrackAnimation(mName, mScrollView);
                }
                break;
            default:
                break;
            }
        }

    };

    public SmartCarDockAnimUtis(Context context, boolean isCardockMainActivity){
        isMainActivity = isCardockMainActivity;
    }

    /**
     * The context is cast to Activity, so passing any other Context throws ClassCastException.
     * With a width of 1080, SLIDE_IN_LEFT starts at -1080 + 16 + 120 = -944 and a scale of 0.82.
     */
    public SmartCarDockAnimUtis(Context context, float x, int direction){

        this.mDirection = direction;
        this.mDisplayWidth = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
        mSwipePosX = x;
        mPrevX = x;

        switch(direction){

            case SLIDE_IN_LEFT:
                mTranslateto = -mDisplayWidth +  mMargin_mainPanel_SidePanel + 120;
                mScaletoY = 0.82f;
                break;
            case SLIDE_OUT_LEFT:
                // For a width of 1080 a flung slide-out ends at -960, while the drag itself starts
                // from 0.
                mFinalTranslatePos = -1 * (mDisplayWidth - 120);
                mTranslateto = 0;
                mScaletoY = 1;
                break;

            case SLIDE_IN_RIGHT:
                mTranslateto = mDisplayWidth -  mMargin_mainPanel_SidePanel - 120;
                mScaletoY = 0.82f;
                break;
            case SLIDE_OUT_RIGHT:
                mFinalTranslatePos = mDisplayWidth -  mMargin_mainPanel_SidePanel - 120;
                mTranslateto = 0;
                mScaletoY = 1;
                break;

            // SLIDE_LEFT only sets a translation of 80; SLIDE_RIGHT has no case here and keeps
            // zero targets.
            case SLIDE_LEFT:
                mTranslateto = 80;
                break;
        }
        // These saved start values are what the final animations return to when the gesture is not
        // a fling.
        mInitialTransaltePos = mTranslateto;
        mInitialScalePos = mScaletoY;
    }

    /**
     * Takes the width as a parameter, so no Activity cast is needed.
     */
    public SmartCarDockAnimUtis(Context context, float x, int direction, float width, boolean enableScaleAnim){

        this.mDirection = direction;
        this.mDisplayWidth = width;
        mSwipePosX = x;
        mPrevX = x;
        mScaleAnimationEnabled = enableScaleAnim;
        mAnimationDuration = MILISECONDS_200;
        switch(direction){

            case SLIDE_IN_LEFT:
                // In-directions start a full width off screen and end at 0, while out-directions
                // start at 0 and end a full width away.
                mTranslateto = -mDisplayWidth;
                mFinalTranslatePos = 0;
                break;
            case SLIDE_OUT_LEFT:
                mTranslateto = 0;
                mFinalTranslatePos = -mDisplayWidth;
                break;
            case SLIDE_IN_RIGHT:
                mTranslateto = mDisplayWidth;
                mFinalTranslatePos = 0;
                break;
            case SLIDE_OUT_RIGHT:
                mTranslateto = 0;
                mFinalTranslatePos = mDisplayWidth ;
                break;

        }
        mInitialTransaltePos = mTranslateto;
        mInitialScalePos = mScaletoY;
    }


    /**
     * The out-directions here use a 20 ms final duration. With a width of 1080, SLIDE_OUT_LEFT
     * starts at -1080 + 76 + 60 = -944 and a fling ends at -1004.
     */
    public SmartCarDockAnimUtis(Context context, float x, int direction, int panel){

        this.mDisplayWidth = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
        this.mDirection = direction;
        mSwipePosX = x;
        mPrevX = x;
        mCurrentPanel = panel;
        switch(direction){

            case SLIDE_OUT_LEFT:
                mScaletoY = 0.82f;
                mScaleFromX = 1;
                mScaletoX = 1;
                mTranslateto = -1 * mDisplayWidth + 76 + SIDE_PANEL_WIDTH;
                mFinalTranslatePos = -(mDisplayWidth - 76);
                mAnimationDuration = 20;
                break;
            case SLIDE_OUT_RIGHT:
                mScaletoY = 0.82f;
                mScaleFromX = 1;
                mScaletoX = 1;
                mTranslateto = mDisplayWidth - 82 - SIDE_PANEL_WIDTH;
                mFinalTranslatePos = mDisplayWidth - 76;
                mAnimationDuration = 20;
                break;

            case SLIDE_LEFT:
                // The wallpaper start equals the resting offset of the current panel, so a drag
                // begins without a jump.
                if(mCurrentPanel == 0){
                    mTranslateFrom = 0;
                    mTranslateto = 0;
                }else if(mCurrentPanel == 1){
                    mTranslateFrom = -WALL_SLIDE_WIDTH;
                    mTranslateto = -WALL_SLIDE_WIDTH;

                }
                break;
            case SLIDE_RIGHT:
                if(mCurrentPanel == 1){
                    mTranslateFrom = -WALL_SLIDE_WIDTH;
                    mTranslateto = -WALL_SLIDE_WIDTH;

                }else if(mCurrentPanel == 2){
                    mTranslateFrom = 2 * -WALL_SLIDE_WIDTH;
                    mTranslateto = 2 * -WALL_SLIDE_WIDTH;
                }
                break;
        }
        mInitialTransaltePos = mTranslateto;
        mInitialScalePos = mScaletoY;
    }


    /**
     * AnimationSet(false) lets each child keep its own interpolator.
     */
    public AnimationSet getNextInAnimation(float x){

        delta = x - mPrevX;
        AnimationSet set = new AnimationSet(false);
        set.addAnimation(getInTranslateAnimation());
        if(mScaleAnimationEnabled){
            set.addAnimation(getInScaleAnimation());
        }
        set.setFillAfter(true);
        // With a width of 1080, 200 / 1080 is about 0.185, which truncates to 0 ms, so each step
        // lands at once and fill-after keeps it.
        set.setDuration((long) ((float)MILISECONDS_200/ mDisplayWidth));
        // Updated only after the builders have read delta, so the next event measures from this
        // one.
        mPrevX = x;
        return set;
    }


    /**
     * Returns null when the finger is on the wrong side of the touch-down point, so callers must
     * handle null. For SLIDE_OUT_RIGHT with a start of 300, x = 250 gives null and x = 350 gives a
     * set.
     */
    public AnimationSet getNextOutAnimation(float x){

        AnimationSet set = null;
        boolean isSlidingDone = false;
        if(SLIDE_OUT_RIGHT == mDirection){
            if(!(x < mSwipePosX)){
                isSlidingDone = true;
            }

        }
        else if(SLIDE_OUT_LEFT == mDirection){
            if(!(x > mSwipePosX)){
                isSlidingDone = true;
            }
        }
        if(isSlidingDone){
            delta = x - mPrevX;
            // AnimationSet(true) makes the children share the set's interpolator.
            set = new AnimationSet(true);
            set.addAnimation(getOutTranslateAnimation());
            if(mScaleAnimationEnabled){
                set.addAnimation(getOutScaleAnimation());
            }
            set.setFillAfter(true);
            set.setDuration((long) ((float)MILISECONDS_200/ mDisplayWidth));
            // mPrevX is not updated on a null result, so the next accepted delta covers the whole
            // skipped span.
            mPrevX = x;
        }
        return set;
    }

    /**
     * The in and out translate builders are identical: they move only along x and chain from the
     * last end position by delta.
     */
    private TranslateAnimation getOutTranslateAnimation(){

        mTranslateFrom = mTranslateto;
        mTranslateto = mTranslateFrom + delta;
        TranslateAnimation t_anim = new TranslateAnimation(mTranslateFrom, mTranslateto, 0, 0);
        return t_anim;
    }

    private TranslateAnimation getInTranslateAnimation(){

        mTranslateFrom = mTranslateto;
        mTranslateto = mTranslateFrom + delta;
        TranslateAnimation t_anim = new TranslateAnimation(mTranslateFrom, mTranslateto, 0, 0);
        return t_anim;
    }

    private ScaleAnimation getOutScaleAnimation(){

        mScaleFromY = mScaletoY;
        int pivotXValue = 0;
        if(mDirection == SLIDE_OUT_LEFT){
            // A drag across the whole width changes the scale by 0.2. For example, a delta of -108
            // on a width of 1080 gives 1 + 0.2 * (-108) / 1080 = 0.98, pivoting at the left edge
            // and vertical centre.
            mScaletoY = mScaleFromY + (0.2f * delta)/mDisplayWidth;
            pivotXValue = 0;

        }
        else if(mDirection == SLIDE_OUT_RIGHT){
            // The sign is flipped and the pivot moves to the right edge, so a positive delta
            // shrinks the view here.
            mScaletoY = mScaleFromY - (0.2f * delta)/mDisplayWidth;
            pivotXValue = 1;
        }
        ScaleAnimation s_anim = new ScaleAnimation(mScaleFromY, mScaletoY,  mScaleFromY, mScaletoY , ScaleAnimation.RELATIVE_TO_SELF,pivotXValue,ScaleAnimation.RELATIVE_TO_SELF,0.5f);
        return s_anim;
    }

    private ScaleAnimation getInScaleAnimation(){

        mScaleFromY = mScaletoY;
        int pivotXValue = 0;
        if(mDirection == SLIDE_IN_RIGHT){
            // From 0.82 with a delta of -540 on a width of 1080, this gives 0.82 + 0.1 = 0.92.
            mScaletoY = mScaleFromY - (0.2f * delta)/mDisplayWidth;
            pivotXValue = 1;
        }
        else if(mDirection == SLIDE_IN_LEFT){
            mScaletoY = mScaleFromY + (0.2f * delta)/mDisplayWidth;
            pivotXValue = 0;
        }
        ScaleAnimation s_anim = new ScaleAnimation(mScaleFromY, mScaletoY,  mScaleFromY, mScaletoY , ScaleAnimation.RELATIVE_TO_SELF,pivotXValue,ScaleAnimation.RELATIVE_TO_SELF,0.5f);
        return s_anim;
    }



    /**
     * Starts from mTranslateFrom and mScaleFromY as the last step left them. A fling ends at
     * translation 0 and scale 1; otherwise the view returns to the values the constructor saved.
     */
    public AnimationSet getFinalInAnimation(boolean fling){

        int pivotXValueX = 0;
        if(fling){
            mTranslateto = 0;
            mScaletoY = 1;
        }
        else{
            mTranslateto = mInitialTransaltePos;
            mScaletoY = mInitialScalePos;
        }

        if(mDirection == SLIDE_IN_LEFT)
            pivotXValueX = 1;
        else if(mDirection == SLIDE_IN_RIGHT)
            pivotXValueX = 0;

        TranslateAnimation t_anim = new TranslateAnimation(mTranslateFrom, mTranslateto, 0,0);

        AnimationSet set = new AnimationSet(false);
        if(mScaleAnimationEnabled){
            ScaleAnimation s_anim = new ScaleAnimation(mScaleFromY, mScaletoY,  mScaleFromY, mScaletoY, ScaleAnimation.RELATIVE_TO_SELF,pivotXValueX,ScaleAnimation.RELATIVE_TO_SELF,0.5f);
            set.addAnimation(s_anim);
        }
        set.addAnimation(t_anim);
        set.setFillAfter(true);
        // This is 200 ms unless the panel constructor set 20 ms for an out-direction.
        set.setDuration(mAnimationDuration);
        return set;
    }

    /**
     * On a fling, only SLIDE_OUT_LEFT and SLIDE_OUT_RIGHT move the target to mFinalTranslatePos;
     * other directions keep the current mTranslateto but still get scale 0.82.
     */
    public AnimationSet getFinalOutAnimation(boolean fling){

        int pivotXValueX = 0;
        if(fling){
            if(mDirection == SLIDE_OUT_LEFT){
                mTranslateto = mFinalTranslatePos;
                pivotXValueX = 1;
            }
            if(mDirection == SLIDE_OUT_RIGHT){
                mTranslateto = mFinalTranslatePos;
                pivotXValueX = 0;
            }
            mScaletoY = 0.82f;
        }
        else{
            mTranslateto = mInitialTransaltePos;
            mScaletoY = mInitialScalePos;
        }
        TranslateAnimation t_anim = new TranslateAnimation(mTranslateFrom, mTranslateto, 0,0);

        AnimationSet set = new AnimationSet(false);
        if(mScaleAnimationEnabled){
            ScaleAnimation s_anim = new ScaleAnimation(mScaleFromY, mScaletoY,  mScaleFromY, mScaletoY , ScaleAnimation.RELATIVE_TO_SELF,pivotXValueX,ScaleAnimation.RELATIVE_TO_SELF,0.5f);
            set.addAnimation(s_anim);
        }
        set.addAnimation(t_anim);
        set.setFillAfter(true);
        set.setDuration(mAnimationDuration);
        return set;
    }

    public TranslateAnimation getNextWallPaperAnimation(float x){

        mTranslateFrom = mTranslateto;
        delta = x - mPrevX;
        // The drag is scaled down, so a 540-pixel drag on a width of 1080 moves the wallpaper 80 *
        // 540 / 1080 = 40 pixels.
        mTranslateto = mTranslateFrom + (WALL_SLIDE_WIDTH * delta)/mDisplayWidth;
        TranslateAnimation anim = new TranslateAnimation(mTranslateFrom, mTranslateto, 0, 0);
        mPrevX = x;
        anim.setFillAfter(true);
        return anim;
    }

    public TranslateAnimation getFinalWallAnimation(boolean fling){
        // Fling targets: panel 0 goes to -80, panel 1 goes to -160 when sliding left or 0 when
        // sliding right, and panel 2 goes to -80.
        if(fling){
            if(mCurrentPanel == 0)
                mTranslateto = -WALL_SLIDE_WIDTH;
            else if(mCurrentPanel == 1){
                if(mDirection == SLIDE_LEFT)
                    mTranslateto = -2 * WALL_SLIDE_WIDTH;
                else if(mDirection == SLIDE_RIGHT)
                    mTranslateto = 0;
            }
            else if(mCurrentPanel == 2){
                mTranslateto = -WALL_SLIDE_WIDTH;
            }
        }
        else{
            mTranslateto = mInitialTransaltePos;
        }

        TranslateAnimation anim = new TranslateAnimation(mTranslateFrom, mTranslateto, 0, 0);
        anim.setFillAfter(true);
        anim.setDuration(mAnimationDuration);
        return anim;
    }

    /**
     * Marquee animation runs up to three times, the last run moving back to the start; after that it stops.
     * After every animation, animation should be stopped for 200 ms and then it should be start.
     * Before starting animation check width of text view which contains track name and compare with its scroll view if track name exceeds scroll view
     * then only start animation.
     * @param mTrackName
     * @param scrollView
     */
    public void repeatTrackAnimation(View mTrackName, HorizontalScrollView scrollView){
        // The count rises before the width check, so calls count even when the text fits and
        // nothing animates.
        mAnimRepeatCount = mAnimRepeatCount + 1;
        mName = mTrackName;
        this.mScrollView = scrollView;
        int width = scrollView.getWidth();
        // This is negative when the text overflows. For a 400-pixel scroll view and 700-pixel text
        // it gives 400 - 700 - 10 = -310, shifting the text left until its end shows with a
        // 10-pixel gap.
        int scrollWidth = width - mTrackName.getWidth() - 10;
        //Disable flinging
        scrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        if(mAnimRepeatCount > 2){  //We will change it as 0
            // The last run translates from 0 to 0, so the text sits at its start position for that
            // run's duration.
            scrollWidth = 0;
        }
        // When the text fits, no animation starts and no end callback fires, so the loop stops
        // there.
        if(mTrackName.getWidth() > width){
            mTrackAnim = new TranslateAnimation(0, scrollWidth, 0, 0);
            // Ten milliseconds per pixel with a floor of 2000: 310 pixels gives 3100 ms, 150
            // pixels gives 2000 ms, and the last run gives 2000 ms.
            long duration  = Math.abs(scrollWidth) * 10;
            if ( duration < 2000 ) {
                duration = 2000;
            }
            mTrackAnim.setDuration(duration);
            mTrackAnim.setFillAfter(true);
            // A 1000 ms pause before movement, added to the 200 ms handler delay between runs.
            mTrackAnim.setStartOffset(1000);
            mTrackAnim.setAnimationListener(trackAnimListener);
            mTrackName.startAnimation(mTrackAnim);

        }
    }

    /**
     * Aborts the marquee animation and stops further repeats.
     */
    public void abortRepeatTrackAnimation(){
        // Has effect only after repeatTrackAnimation has stored a view at least once.
        if(mName != null){
            mName.clearAnimation();
            // A count of 3 makes the end listener stop queuing new runs, and a run already queued
            // is dropped.
            mAnimRepeatCount = 3;
            mHandler.removeMessages(START_MARQUEE_ANIMATION);
        }
    }

    /**
     * Setting 0 before calling repeatTrackAnimation allows three runs again, while any value of 2
     * or more makes the next call's run the last.
     */
    public void setAnimRepeatCount(int count){
        mAnimRepeatCount = count;
    }

}
