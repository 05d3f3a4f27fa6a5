/*
 * A View drawn by native code: each onDraw passes the handle cdrawitem, the Canvas and the current
 * width and height to the native onDraw.
 */
package com.elvevo.mm2;

import android.graphics.Canvas;
import android.view.View;
import android.widget.AbsoluteLayout;

class DrawItemAdaptorView extends View {
	public DrawItemAdaptorView( View v) {
		super(v.getContext( )) ;		
		AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams( 0, 0, 9999, 9999 );
		setLayoutParams( params );

	}
	/**
	 * Not assigned in this class; onDraw passes on whatever value it holds.
	 */
	long cdrawitem;
	protected void onDraw(Canvas c)  {
		onDraw(cdrawitem , c, getWidth(), getHeight());
	}
	native void onDraw(long pDrawItem, Canvas canvas, int w, int h);
	
}
