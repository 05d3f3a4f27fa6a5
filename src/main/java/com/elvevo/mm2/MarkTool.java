/*
 * A floating overlay, placed inside an AbsoluteLayout, that tracks a native mark handle. Set
 * centres it on a point, shows the parent layout and swaps the drag icon when the lock state
 * changes; Hide clears the handle and moves the view off-screen. Dragging the icon moves the view
 * and reports each shift to native MoveMark, whose returned text replaces the label. init must run
 * once the child views exist, before Set or any touch, because it binds the listeners and the
 * label.
 */
package com.elvevo.mm2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MarkTool extends RelativeLayout {
    /**
     * Native handle passed to every native call; Hide resets it to 0.
     */
    long c_tool;
    /**
     * The position is kept as floats so small drag shifts add up instead of being lost when
     * truncated to int pixels.
     */
    float p_x, p_y, tap_x, tap_y;
    boolean dragging = false;
    boolean is_locked = false;
    TextView mark_info;
    ImageView move_icon;
    public View parent_abs_layout;

    /**
     * One params object is reused for every reposition, with width and height refreshed from the
     * current size each time.
     */
    AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, 0);

    void init() {
        move_icon = (ImageView)findViewById(R.id.marktooldrag);
        move_icon.setOnTouchListener(move_listener);
        findViewById(R.id.mark_menu).setOnClickListener(menu_listener);
        mark_info = findViewById(R.id.mark_info);
    }

    View.OnTouchListener move_listener = new OnTouchListener()
    {
        public boolean onTouch(View v, MotionEvent evt) {
            if (evt.getPointerCount() != 1)
                return false;

            switch (evt.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    if (evt.getPointerCount() != 1)
                        break;

                    // While locked, a touch asks native code for an unlock prompt instead of
                    // starting a drag.
                    if (is_locked) {
                        UnlockPrompt(c_tool);
                    } else {
                        dragging = true;

                        // These are icon-relative coordinates, and the icon moves with the view,
                        // so each later offset from this point is the step since the last move
                        // (tap at 10, finger reports 14, view shifts 4).
                        tap_x = evt.getX();
                        tap_y = evt.getY();
                    }

                    break;
                }

                case MotionEvent.ACTION_MOVE:
                    if (dragging) {
                        float event_x = evt.getX(0);
                        float event_y = evt.getY(0);

                        float shift_x = event_x - tap_x;
                        float shift_y = event_y - tap_y;

                        MoveToolBy(shift_x, shift_y);
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    dragging = false;
                    break;
            }

            return true;
        }
    };

    View.OnClickListener menu_listener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            ClickMenu(c_tool);
        }
    };

    native void ClickMenu(long c_tool);

    public MarkTool(Context context) {
        super(context);
    }

    public MarkTool(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MarkTool(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void Set(long c_tool, float x, float y, boolean is_locked, String mark_info) {
        this.c_tool = c_tool;

        // Centres the view on the point: a width of 80 at x=200 gives a left edge of 160.
        MoveToolTo(x - getWidth() / 2, y - getHeight() * 0.5f);
        this.mark_info.setText(mark_info);

        parent_abs_layout.setVisibility(View.VISIBLE);

        // The icon resource is only reloaded when the lock state actually changes.
        if (is_locked != this.is_locked) {
            move_icon.setImageResource(is_locked ? R.drawable.locked : R.drawable.move);

            this.is_locked = is_locked;
        }
    }

    public void Hide() {
        c_tool = 0;
        MoveToolTo(-getWidth(), -getHeight());

        parent_abs_layout.setVisibility(View.INVISIBLE);
    }

    void MoveToolBy(float d_x, float d_y) {
        params.width = getWidth();
        params.height = getHeight();

        p_x += d_x;
        p_y += d_y;
        params.x = (int) p_x;
        params.y = (int) p_y;
        setLayoutParams(params);

        // A null result leaves the current label text unchanged.
        String result = MoveMark(c_tool, d_x, d_y);

        if (result != null)
            mark_info.setText(result);
    }

    void MoveToolTo(float p_x, float p_y) {
        this.p_x = p_x;
        this.p_y = p_y;

        // Adding 0.5 before truncating rounds positive positions, so 12.6 becomes 13.
        int x = (int) (p_x + 0.5);
        int y = (int) (p_y + 0.5);

        int cur_top = getTop();
        int cur_left = getLeft();

        // Skips a layout pass when the view already sits at the target.
        if (cur_left == x && cur_top == y)
            return;

        params.width = getWidth();
        params.height = getHeight();
        params.x = x;
        params.y = y;

        setLayoutParams(params);
    }

    native String MoveMark(long c_tool, float d_x, float d_y);
    native void UnlockPrompt(long c_tool);
}
