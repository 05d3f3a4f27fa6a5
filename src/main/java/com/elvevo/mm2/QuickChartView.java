/*
 * A drawing surface whose drawing, sizing, lifecycle, timer, touch and pinch events are passed to
 * native methods, together with the show and auto-hide logic for on-screen controls, the action
 * bar and the system bars. Attaching to a window calls the native attach and starts a pulse that
 * calls the native timer every 100 ms until detaching sets cqcvptr to zero. A single finger is
 * tracked as a tap until it moves 10 pixels, and then as a drag. A pinch goes to the native pinch
 * calls and never counts as a tap. A tap that the native side does not handle shows the controls,
 * which fade away 10 seconds later unless a dialog or the done button is showing.
 */
package com.elvevo.mm2;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.LinkedList;

public class QuickChartView extends View
        implements ScaleGestureDetector.OnScaleGestureListener {
    public QuickChartView(Context context)
    {
        super(context);
        StartUp(context);
    }

    public QuickChartView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        StartUp(context);
    }

    public QuickChartView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        StartUp(context);
    }

    /**
     * Shared by all three constructors. Turning off quick scale keeps a double-tap-and-drag from
     * reaching the pinch callbacks, so only a real two-finger pinch does. The system visibility
     * listener is how the controls come back after the system bars reappear.
     */
    private void StartUp(Context context)
    {
        mScaleDetector = new ScaleGestureDetector(context ,this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mScaleDetector.setQuickScaleEnabled(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.setOnSystemUiVisibilityChangeListener
                    (new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // With no system UI flags set, the system bars have come
                            // back. The app controls are shown with them, and a new auto-hide is
                            // scheduled.
                            if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                                QuickChartView.this.showUserInterfaceControls(true);
                            }
                        }
                    });
        }
    }

    // periodic timer pulse, rescheduled every 100 ms while the native view exists
    private Handler mHandler = new Handler();
    /**
     * Absolute uptime of the next pulse. It moves forward by 100 ms from the previous target
     * rather than from the time of the run, so pulses stay on a fixed grid. A late run posts a
     * time already past, which runs at once, so the pulses catch up.
     */
    private long time_of_next_pulse;
    private Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable is never removed from the handler, so this test is what ends the loop
            // once the view is detached.
            if (cqcvptr != 0) {   // make sure object still exists
                view_needs_license_activation = onTimer();
                time_of_next_pulse += 100;
                mHandler.postAtTime(this, time_of_next_pulse);
            }
        }
    };

    public LinkedList<View> auto_hide_controls = new LinkedList<View>();
    boolean UserInterfaceControlsAreShown = true;
    public ActionBar action_bar;
    private Runnable mUIControlsRunnable = new Runnable() {
        @Override
        public void run() {
            // When the 10-second wait ends, the controls hide only if no dialog and no done button
            // is showing. Otherwise passing true restarts the wait for another 10 seconds.
            boolean dialog_is_shown = memorymap.doneButtonIsShown || (DialogCallbackList.dialog_count != 0);
            showUserInterfaceControls(dialog_is_shown);
        }
    };

    /**
     * Every call with true restarts the 10-second countdown, even when the controls are already
     * shown. The early return keeps repeat calls from starting the fade again or touching the
     * system bars again.
     */
    void showUserInterfaceControls(boolean show)
    {
        if (show) {
            // schedule auto-hiding of the controls after a while
            mHandler.removeCallbacks(mUIControlsRunnable);
            mHandler.postDelayed(mUIControlsRunnable, 10000);
        }
        if (show == UserInterfaceControlsAreShown)
            return;
        for(View ctr: auto_hide_controls) {
            if (show) {
                ctr.setVisibility(View.VISIBLE);
            }
            else {
                // Hiding fades each control from opaque to transparent over 500 ms. The listener
                // sets it to GONE at the end, so it keeps taking space and touches until the fade
                // ends.
                Animation anim = new AlphaAnimation(1, 0);
                anim.setDuration(500);
                anim.setAnimationListener(new AnimationListenerGoneAtEnd(ctr));
                ctr.startAnimation(anim);
            }
        }
        // Without an action bar, or below Ice Cream Sandwich, only the listed controls are shown
        // or hidden, and the system bars are left alone.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (action_bar != null)) {
            if (show) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
                action_bar.show();
            }
            else {
                // With auto fullscreen off, the controls still fade, but the action bar and the
                // system bars stay visible.
                if (getAutoFullscreen()) {
                    int screen_mode = View.STATUS_BAR_VISIBLE;
                    // Immersive mode keeps the bars hidden while the user touches the screen. On
                    // older releases the fullscreen and hide-navigation flags are cleared by the
                    // system on the next touch, and the listener from StartUp then shows the
                    // controls again.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        screen_mode |= View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    }
                    else {
                        screen_mode |= View.SYSTEM_UI_FLAG_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    }
                    setSystemUiVisibility(screen_mode);
                    action_bar.hide();
                }
            }
        }

        // Set as soon as a hide starts, before the fades end, so a show during the fade finds
        // false and makes the controls visible again.
        UserInterfaceControlsAreShown = show;
    }
    class AnimationListenerGoneAtEnd implements Animation.AnimationListener {
        AnimationListenerGoneAtEnd(View v_) { v = v_; }
        View v;
        /**
         * This runs once for each faded control when its own animation ends.
         */
        public void onAnimationEnd(Animation animation) {
            // Controls shown again while they faded stay shown.
            if (UserInterfaceControlsAreShown)
                return;
            v.setVisibility(View.GONE);
            UserInterfaceControlsAreShown = false;
        }
        public void onAnimationRepeat(Animation animation) {}
        public void onAnimationStart(Animation animation) {}
    }

    public OverlayTool overlay_tool;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        setDrawingCacheBackgroundColor(Color.WHITE);
        setBackgroundColor(Color.WHITE);

        // disable context menu popup on long click
        setLongClickable(false);

        // The native attach runs before the first pulse, so onTimer is never called before it.
        onAttached();

        // The first run is posted right away, and it sets the base of the 100 ms grid.
        time_of_next_pulse = SystemClock.uptimeMillis();
        mHandler.post(mTimerRunnable);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // The native detach runs while cqcvptr still holds its value.
        onDetached();
        cqcvptr = 0;  // null pointer for jni function to ignore callbacks
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // The native side always gets the full view from the origin. The old size is not used.
        setScreenRect(0, 0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        onDrawX(canvas,0,0,this.getWidth(), this.getHeight());
    }

    private native void onAttached();
    private native void onDetached();
    private native void onDrawX(Canvas canvas,int x0, int y0, int w, int h);
    private native void setScreenRect(int x0, int y0, int w, int h);
    private native boolean onTimer();

    /**
     * Zero means there is no native object. The timer loop checks it before every pulse.
     */
    public long cqcvptr = 0;
    public boolean view_needs_license_activation = false;
    public native boolean isLoading();
    public native void onLockGPS();
    public native void onActivateButtonClick();
    public native void onActivityCommand(String command, String param);

    public native void CreateNewMark();
    native void appWasPaused();
    native void SmoothZoom(int direction);
    native void ChangeScale(int direction);

    native boolean getAutoFullscreen();


    private ScaleGestureDetector mScaleDetector;

    private native void onPinchBegin(int px, int py, int dist_squared);
    private native void onPinchMove(int px, int py, int dist_squared);
    private native void onPinchEnd();
    private native void onSingleTouchDown(float px, float py);
    private native void onSingleTouchMove(float px, float py);
    private native void onSingleTouchUp();
    private native boolean onTouchTap(float px, float py);

    private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;

    /**
     * The scale detector sees every event first, so onScaleBegin can mark the touch as moved
     * before ACTION_UP is handled. Returning true keeps the rest of the gesture coming to this
     * view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Let the ScaleGestureDetector inspect all events.
        mScaleDetector.onTouchEvent(ev);

        final int action = ev.getAction();

        switch (action & MotionEvent.ACTION_MASK)
            {
                case MotionEvent.ACTION_DOWN: {
                    if (ev.getPointerCount() == 1) {
                        tap_x = ev.getX();
                        tap_y = ev.getY();
                        onSingleTouchDown(tap_x, tap_y);
                        // The first finger's id is stored so that moves and the lift follow that
                        // finger while other fingers come and go.
                        mActivePointerId = ev.getPointerId(0);
                        touch_moved = false;
                    }
                break;
            }

            case MotionEvent.ACTION_MOVE: {

                // Only move if the ScaleGestureDetector isn't processing a
                // gesture.
                if (!mScaleDetector.isInProgress()) {
                    // The index is -1 once the tracked finger has lifted, and those moves are
                    // skipped.
                    final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                    if (pointerIndex >= 0) {
                        float x = ev.getX(pointerIndex);
                        float y = ev.getY(pointerIndex);
                        if(!touch_moved) {
                            float dx = x - tap_x;
                            float dy = y - tap_y;
                            // With the threshold at 100, a move of (6, 8) gives 36 + 64 = 100 and
                            // becomes a drag. A move of (6, 7) gives 85 and is still a tap. Once a
                            // touch is a drag, it stays one until the next ACTION_DOWN.
                            if (dx*dx + dy*dy >= tap_threshold_sq)
                                touch_moved = true;
                        }

                        if (touch_moved) {
                            onSingleTouchMove(x, y);
                        }
                    }
                }

                break;
            }

            case MotionEvent.ACTION_CANCEL:
                // A parent took the gesture: it ends as a lift does, but is no tap.
                touch_moved = true;
            // CANCEL falls through to here. If the tracked finger is no longer in the event, the
            // lift is ignored and the active id is left as it was.
            case MotionEvent.ACTION_UP: {
                if (!mScaleDetector.isInProgress()) {
                    final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                    if (pointerIndex >= 0) {
                        onSingleTouchUp();
                        mActivePointerId = MotionEvent.INVALID_POINTER_ID;

                        // A touch that never moved past the threshold is offered to the native tap
                        // handler first. The controls are shown only when that handler returns
                        // false.
                        if ((!touch_moved) && (!onTouchTap(tap_x, tap_y))) {
                            this.showUserInterfaceControls(true);
                        }
                    }
                }
            }
        }
        
        return true;
    }
       
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        // The span is cut to whole pixels before squaring. For example, a span of 300.7 becomes
        // 300, and 90000 is sent as the squared distance.
        int dist = (int)detector.getCurrentSpan();
        onPinchBegin((int)detector.getFocusX(),
                (int)detector.getFocusY(), dist*dist);
        // This makes the lift that follows a pinch never count as a tap.
        touch_moved = true;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        int dist = (int)detector.getCurrentSpan();
        onPinchMove((int)detector.getFocusX(), (int)detector.getFocusY(), dist*dist);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        onPinchEnd();
    }

    float tap_x,tap_y;
    boolean touch_moved;
    float tap_threshold_sq = 10.0f*10.0f;    // squared distance a touch must move
                                             // before it counts as a drag

    // variables used by scale_bar overlay
    View scale_bar_frame;
    TextView scale_bar;

    /**
     * A width of 0 hides both the bar and its frame. Any other width is multiplied by the graphics
     * resolution, for example 80 × 1.5 = 120 pixels. The frame gets the same width so it matches
     * the bar. The casts expect the bar inside a FrameLayout and the frame inside a
     * RelativeLayout.
     */
    public void SetScaleBar(int width, String amount_string)
    {
        if (width == 0) {
            scale_bar.setVisibility(GONE);
            scale_bar_frame.setVisibility(GONE);
        }
        else {
            RelativeLayout.LayoutParams rel_frame_lp = (RelativeLayout.LayoutParams)scale_bar_frame.getLayoutParams();
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)scale_bar.getLayoutParams();
            lp.width = (int)(width *
                    JNIUtils.getGraphicsResolution());
            rel_frame_lp.width = lp.width;
            scale_bar_frame.setLayoutParams(rel_frame_lp);
            scale_bar.setLayoutParams(lp);
            scale_bar.setText(amount_string);
            scale_bar.setVisibility(VISIBLE);
            scale_bar_frame.setVisibility(VISIBLE);
        }
    }

    // Up/Down buttons for onscreen zoom

    public View.OnClickListener mZoomInListener = new View.OnClickListener () {
        // Zoom-in sends -1 and zoom-out sends 1 to SmoothZoom. Each press also restarts the
        // auto-hide countdown, so the buttons stay up while they are being used.
        public void onClick(View v) {
            showUserInterfaceControls(true);
            SmoothZoom(-1);
        }
    };
    public View.OnClickListener mZoomOutListener = new View.OnClickListener () {
        public void onClick(View v) {
            showUserInterfaceControls(true);
            SmoothZoom(1);
        }
    };
}
