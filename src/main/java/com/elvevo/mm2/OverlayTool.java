package com.elvevo.mm2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class OverlayTool extends RelativeLayout {
    public View                 parent_abs_layout;
    long                        c_tool;                 // pointer to the c-code mark class
    ImageView                   move_icon;
    TextView                    mark_info;
    boolean                     dragging=false;         // true while the tool is being dragged around
    float                       tap_x,                  // these are reference points of where on the tool
                                tap_y,
                                p_x,                    // current X location of this top left corner in pixels
                                p_y;                    // same, but for Y
    boolean                     is_locked=false;        // is set on "Set"
    AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(                                       // this is actually meant to be a posisional layout hence the use of "absolute" for the params
            AbsoluteLayout.LayoutParams.WRAP_CONTENT,
            AbsoluteLayout.LayoutParams.WRAP_CONTENT,
            0, 0);

    public OverlayTool(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public OverlayTool(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverlayTool(Context context) {
        super(context);
    }

    void init() {
        move_icon = (ImageView)findViewById(R.id.marktooldrag);
        move_icon.setOnTouchListener(move_listener);
        findViewById(R.id.mark_menu).setOnClickListener(menu_listener);
        mark_info = (TextView) findViewById(R.id.mark_info);
    }

    /**
     * Set the current tool to use the supplied location and make it visible.
     * (We use this function as a common place to do it.
     * @param cTool address of the c-object. Because it is shared by the c-code and this java class, both must store the pointer and call us the same way
     * @param screen_x X of the centre of the tool in pixels
     * @param screen_y Y of the centre of the tool in pixels
     * @param is_locked is the tool currently locked?
     * @param info display this as the details for the mark
     */
    public void Set(long cTool, float screen_x, float screen_y, boolean is_locked, String info) {
            c_tool = cTool;
            MoveToolTo(screen_x - getWidth()/2, screen_y - getHeight()*0.5f );
            mark_info.setText(info);
            parent_abs_layout.setVisibility(VISIBLE);
            if(is_locked!=this.is_locked) {     // change in lock status means we must toggle icon
                move_icon.setImageResource(is_locked ? R.drawable.locked : R.drawable.move);
                this.is_locked = is_locked;
            }
    }

    /**
     * Hide the current tool and make it available for use again by ane other mark
     */
    public void Hide() {
        c_tool = 0;
        MoveToolTo(-getWidth(), -getHeight() );
        parent_abs_layout.setVisibility(INVISIBLE);
    }
    /**
     * Moves the top corner of the tool by this many pixels.
     * This method will also call the MoveMark() procedure in the c code and
     * show the info it returns on the tool.
     * @param deltaX distance in pixels
     * @param deltaY distance in pixels
     */
    void MoveToolBy(float deltaX, float deltaY) {
        params.width = getWidth();
        params.height = getHeight();
        p_x += deltaX; p_y += deltaY;   // keep track of where we are exactly
        params.x = (int)p_x;
        params.y = (int)p_y;
        setLayoutParams(params);
        String info = MoveMark(c_tool, deltaX, deltaY);
        if(info!=null)
            mark_info.setText(info);
    }
    /**
     * Immediately move to exactly the supplied graphic coordinates
     * @param screenX col in pixels (not adjusted to the offset)
     * @param screenY row in pixels (not adjusted to the offset)
     */
    void MoveToolTo(float screenX, float screenY) {
        p_x = screenX; p_y = screenY;
        int x = (int)( screenX + 0.5);
        int y = (int)( screenY + 0.5);
        if(getLeft()==x && getTop()==y)   // we're already at that location: so no need for calculations
            return;                             // (this would be extremely rare to happen)
        params.width = getWidth();
        params.height = getHeight();
        params.x = x;
        params.y = y;
        setLayoutParams(params);
    }
    OnTouchListener move_listener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getPointerCount()!=1)
                return false;
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                    dragging = false;
                    Release(c_tool);
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    break;
                case MotionEvent.ACTION_DOWN: // first finger down only
                    if(event.getPointerCount()==1) {
                        if(is_locked)                       // if we're locked then the native code prompts for unlocking
                            UnlockPrompt(c_tool);
                        else {
                            dragging = true;
                            tap_x = event.getX();
                            tap_y = event.getY();
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if(dragging) {
                        float tool_x = event.getX(0);
                        float tool_y = event.getY(0);
                        float dx = tool_x - tap_x;
                        float dy = tool_y - tap_y;
                        MoveToolBy(dx, dy);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    break;
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    Release(c_tool);
                    break;
            }
            return true;
        }
    };
    /**
     * Click on the menu button in the tool.
     */
    OnClickListener menu_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ClickMenu(c_tool);
        }
    };

    /**
     * Call the MarkMove procedure; returns new info to be displayed, or null if there is none
     */
    native String MoveMark(long c_mark, float deltaX, float deltaY);
    native void Release(long c_mark);
    native void UnlockPrompt(long c_mark);
    native void ClickMenu(long c_mark);
}
