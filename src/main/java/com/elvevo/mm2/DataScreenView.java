/*
 * Hosts the data views of one data screen and forwards touches, long presses, size changes and
 * detach to native methods. In normal use, touch positions are recorded so the parent's long click
 * can be passed on with coordinates. Arranging(true) lays InteractiveLayer over the children; it
 * takes every touch, sends down, drag and up events to the native side, and draws the selection
 * box that getSelectionBox returns. Sizes go to the native side divided by
 * JNIUtils.getGraphicsResolution(), and Move multiplies positions by it to get pixels. Call
 * Arranging(false) to remove the layer; detaching from the window does this before Detach runs.
 */
package com.elvevo.mm2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

// Background view centered in the Arrangement View.  This view is the parent of all the DataView elements in a data screen.

public class DataScreenView extends AbsoluteLayout {

	/**
	 * Display Touch Handler for object selection
	 * 
	 */
	private class InteractiveLayer extends View {
		Paint black_paint = new Paint();

		Bitmap resizeHandle, dragHandle;
		
		public InteractiveLayer(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			init(context);
		}

		public InteractiveLayer(Context context, AttributeSet attrs) {
			super(context, attrs);
			init(context);
		}

		public InteractiveLayer(Context context) {
			super(context);
			init(context);
		}

		private void init(Context context) {
			black_paint.setColor(Color.BLACK);
			black_paint.setStyle(Paint.Style.STROKE);
			// Stroke width follows the graphics resolution, so the outline is 2 units wide: 4 px
			// at a scale of 2.
			black_paint.setStrokeWidth(JNIUtils.getGraphicsResolution() * 2);//TODO obtain system parameter
			
		    Resources res = context.getResources();
			resizeHandle = BitmapFactory.decodeResource(res, R.drawable.resizecorner);//TODO mark this bitmap as drawn at system resolution
			dragHandle = BitmapFactory.decodeResource(res, R.drawable.movearrows);
		}

		boolean click_held_down = false;
		Handler handler = new Handler();
		/**
		 * Fires after the long-press timeout and reports the press point only if the finger is
		 * still down and has not moved too far.
		 */
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
			    if (click_held_down)
			    	onLongClick(click_x, click_y);
			}
		};

		int click_x, click_y;
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int x = (int)event.getX();
			int y = (int)event.getY();
		    switch (event.getAction() & MotionEvent.ACTION_MASK) {
		    case MotionEvent.ACTION_DOWN:
		    	click_held_down = true;
		    	click_x = x;
		    	click_y = y;
		        // Clearing any pending runnable first means only the latest press can fire a long
		        // click.
		        handler.removeCallbacks(runnable);
				handler.postDelayed(runnable, ViewConfiguration.getLongPressTimeout());
		    	onTouchDown(x, y);
		    	break;
		    case MotionEvent.ACTION_MOVE:
		    	if (click_held_down) {
		    		int delta_x = x - click_x;
		    		int delta_y = y - click_y;
		    		// 2500 is 50 squared, so the long press is dropped past 50 px. A move of (30,
		    		// 40) gives exactly 2500 and keeps it; a move of (40, 40) gives 3200 and
		    		// cancels it.
		    		if (delta_x * delta_x + delta_y * delta_y > 2500)
		    			click_held_down = false;
		    	}
		    	onTouchDrag(x, y);
		    	break;
		    case MotionEvent.ACTION_UP:
		    case MotionEvent.ACTION_CANCEL:
		    	click_held_down = false;
		    	onTouchUp(x, y);
		        // Both up and cancel bring the user interface controls back.
		        qcv.showUserInterfaceControls(true);
		    	break;
		    }
		    
		    // Redraws after every event so the selection box follows native changes made while
		    // dragging.
		    invalidate();
		    
		    // Consuming every event keeps touches from reaching the data views under the layer
		    // while arranging.
		    return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The native call fills selection_box and returns whether anything is selected;
			// nothing is drawn when it returns false.
			if (getSelectionBox(selection_box)) {
				canvas.drawRect(selection_box, black_paint);
				// The resize handle sits inside the bottom-right corner and the drag handle is
				// centered in the box.
				canvas.drawBitmap(resizeHandle, selection_box.right - resizeHandle.getWidth(), selection_box.bottom - resizeHandle.getHeight(), null);
				canvas.drawBitmap(dragHandle, (selection_box.left + selection_box.right - dragHandle.getWidth()) / 2, (selection_box.top + selection_box.bottom - dragHandle.getHeight()) / 2, null);
			}
		}
	}
	
	long c_ptr;
	
	protected void onDetachedFromWindow() {
		// Removes the overlay before the native side is detached, so a torn-down screen does not
		// keep it.
		Arranging(false); //remove the interactive layer before detaching
		Detach();
		super.onDetachedFromWindow();
	}
    native void Detach();

    public native void onMenu();
    
    /**
     * Negative heights become 0. A height of 0 hides the view and leaves arrange mode. With fill
     * set, the parent matches its own parent, but height is still what onSized receives.
     */
    public void ChangeHeightTo(int height, boolean fill) {
    	if (height <= 0)
    		height = 0;
    	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, fill ? LinearLayout.LayoutParams.MATCH_PARENT : height);
    	((View)getParent()).setLayoutParams(layoutParams);
    	
       	if (height == 0) {
    		setVisibility(View.GONE);
        	Arranging(false);
       	}
       	else
    		setVisibility(View.VISIBLE);
       	
    	float scale = JNIUtils.getGraphicsResolution();
		// Converts to native units using the current width and the new height. At scale 2, width
		// 800 and height 600 give onSized(400, 300).
		onSized((int)(getWidth() / scale), (int)(height / scale));
    	
       	invalidate();
    }
    
    
    
    /**
     * Starting at -1 means the first layout always reports its size.
     */
    private int layout_width = -1;
    private int layout_height = -1;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        
        int w = r - l;
        int h = b - t;
        // onSized is called only when the size really changes, not on every layout pass.
        if (h != layout_height || w != layout_width) {
        	layout_height = h;
        	layout_width = w;
        	
        	float scale = JNIUtils.getGraphicsResolution();
    		onSized((int)(w / scale), (int)(h / scale));
            
            invalidate();
        }
    }

    LayoutInflater inflater;

    private void init(Context context) {
    	// A ViewGroup skips onDraw by default, so this turns drawing on.
    	setWillNotDraw(false);

    	inflater = LayoutInflater.from(context);

		setOnTouchListener(mOnTouch);
		setOnLongClickListener(myLongClickListener);
    }

    public DataScreenView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public DataScreenView(Context context) {
        super(context);
        init(context);
    }

    public DataScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    native void onTouchDown(int x, int y);
    native void onTouchDrag(int x, int y);
    native void onTouchUp(int x, int y);
    native void onLongClick(int x, int y);
    native void onSized(int width, int height);
    native void setArrangementSize(int width, int height);
    
	int touch_x = 0;
	int touch_y = 0;
	
	/**
	 * Saves the down position because OnLongClickListener receives no coordinates. Returning false
	 * lets the view go on detecting long clicks.
	 */
	OnTouchListener mOnTouch = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
		    switch (event.getAction() & MotionEvent.ACTION_MASK) {
		    case MotionEvent.ACTION_DOWN:
		    	touch_x = (int)event.getX();
		    	touch_y = (int)event.getY();
		    	break;
		    case MotionEvent.ACTION_UP:
		        qcv.showUserInterfaceControls(true);
		    	break;
		    }
			return false;
		}
	};
	
	//immediately forward long clicks...
	OnLongClickListener myLongClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// Passes the position saved at the last ACTION_DOWN.
			DataScreenView.this.onLongClick(touch_x, touch_y);
			return true;
		}
	};


    /**
     * Looks up a layout resource by name and returns null when none exists. The last name and id
     * are kept in static fields shared by every instance, so repeated names skip the lookup.
     */
    View CreateViewByName(String vuname) {
    	if (!vuname.equals(cached_name)) {
	    	cached_name = vuname;
	    	cached_id = JNIUtils.resources.getIdentifier(cached_name, "layout", "com.elvevo.mm2");
    	}
    	if (cached_id == 0)
    		return null;
    	
		View vu = inflater.inflate(cached_id, this, false /*do not connect to parent now*/);
 		// Placeholder parameters put the view at 9999,9999 with zero size, keeping it off screen
 		// until Move places it.
 		vu.setLayoutParams(new AbsoluteLayout.LayoutParams(0, 0, 9999, 9999)); //TODO tag for removal after arranging
    	
    	return vu;
    }

	static int cached_id;
	static String cached_name;
    
    /**
     * Converts native units to pixels. At scale 1.5, x = 10 and width = 100 become 15 and 150.
     */
    static void Move(View vu, int x, int y, int widget_width, int widget_height) {
 		float scale = JNIUtils.getGraphicsResolution();
 		AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams((int)(widget_width * scale), (int)(widget_height * scale), (int)(x * scale), (int)(y * scale));
		vu.setLayoutParams(params);
		vu.setVisibility(View.VISIBLE);
 		vu.invalidate();
    }
    static void Show(View vu, boolean show) {
		// INVISIBLE keeps the view's space in the layout, unlike GONE.
		vu.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }
    

    
    /**
     * The native pointer is stored in the view's tag and read back at click time, then passed to
     * CallCFunc with code 0.
     */
    static void SetCClickCallback(View v, long c_ptr) {
		v.setTag(Long.valueOf(c_ptr));
    	v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long c_ptr = (Long)v.getTag();
				CallCFunc(c_ptr, 0);
			}
    	});
    }
    static native void CallCFunc(long c_ptr, int code);
    

	Rect selection_box = new Rect();
	InteractiveLayer interactive_layer;
	
	native boolean getSelectionBox(Rect rect);

	native void AttachMain();
	native void AttachFlipSide();
	
	/**
	 * The overlay is created only once and filled to the parent. bringToFront on every call keeps
	 * it above data views added later. Passing false removes it and clears the reference, so
	 * repeated calls with the same value are harmless.
	 */
	public void Arranging(boolean arrange) {
		if (arrange) {
			if (interactive_layer == null) {
				interactive_layer = new InteractiveLayer(getContext());
				interactive_layer.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0));
				interactive_layer.setClickable(true);
				addView(interactive_layer);
			}
			interactive_layer.bringToFront();
		}
		else {
			if (interactive_layer != null) {
				removeView(interactive_layer);
				interactive_layer = null;
			}
		}
	}

	/**
	 * Must be assigned before any ACTION_UP arrives, because both touch handlers call it without a
	 * null check.
	 */
	QuickChartView qcv;
	
	static void SetTextColor(TextView tv, int color) {
		tv.setTextColor(color);
	}

	static void SetTextLeftIcon(TextView tv, Bitmap bitmap) {
		final Drawable icon = new BitmapDrawable(JNIUtils.resources, bitmap);
		int scaled_icon_width = bitmap.getWidth();
		// Bounds move the icon right by half its width: a 40 px wide bitmap spans 20 to 60.
		icon.setBounds(scaled_icon_width / 2, 0, scaled_icon_width * 3 / 2, bitmap.getHeight());
	    tv.setCompoundDrawables(icon, null, null, null);
	}

    /**
     * Keeps the current image when the file cannot be decoded. A child with the id databackground
     * must exist.
     */
    void setBackgroundImage(String path) {
        ImageView background = (ImageView)findViewById(R.id.databackground);
        Drawable drawable = Drawable.createFromPath(path);
        if (drawable != null)
        	background.setImageDrawable(drawable);
    }

}
